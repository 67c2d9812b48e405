/*
 * Keeps an in-memory map of user properties and restores it at construction from a JSON snapshot
 * stored under "LAST_USER_PROPERTY". applyUpdates drains the queued Set and Remove parameters of
 * an EventBuilder, checks each key, and applies only the valid ones. After each parameter it
 * writes the map back to storage. When anything changed, it stores a new random snapshot id in the
 * DataRegistry. snapshot() pairs a copy of the map with the id it currently reads from the
 * registry.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.event.UserPropertyModel;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.prefs.DataStorage;
import io.selvedex.sdk.config.preference.DataKey;
import io.selvedex.sdk.config.preference.PreferenceEntry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserProperty 이벤트 처리
 */
public final class UserPropertyManager implements UserPropertyApi {

    private DataStorage store;
    private Logger log;
    private DataRegistry dispatcher;
    /**
     * Live property map: it is filled from the stored snapshot in the constructor and changed
     * afterwards only by applyUpdates.
     */
    private HashMap<String, Object> userProperties = new HashMap<>();

    public UserPropertyManager(DataStorage store, Logger log, DataRegistry dispatcher) {
        this.store = store;
        this.log = log;
        this.dispatcher = dispatcher;

        // If the stored text cannot be parsed as a JSON object, the error is only logged and the
        // manager starts with an empty map.
        String storedSnapshot = this.store.getValue("LAST_USER_PROPERTY");
        if (storedSnapshot != null) {
            try {
                JSONObject jsonObject = new JSONObject(storedSnapshot);
                Iterator keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    Object value = jsonObject.get(key);

                    userProperties.put(key, value);
                }

            } catch (Exception e) {
                this.log.error(e.toString());
            }
        }
    }

    /**
     * Polls the queue until it is empty, so the EventBuilder's queue is consumed by this call. The
     * result is true only if a Set changed or added a value, or a Remove deleted an existing key.
     */
    public final Boolean applyUpdates(EventBuilder eventData) {
        Queue<EventBuilder.Parameter> events = eventData.events;
        boolean isDirty = false;
        while (!events.isEmpty()) {
            EventBuilder.Parameter parameter = events.poll();

            //isDirty 판정을 위한 체크 분기
            boolean validation = false;
            // * key 체크
            if (!CommonUtils.isNullOrEmpty(parameter.key)) {
                // * valid key 체크
                validation = true;

                // The hyphen replacement mutates parameter.key before the length and pattern
                // checks, so those checks see the rewritten key; for example "user-tier" becomes
                // "user_tier" and then passes.
                if (parameter.key.contains("-")) {
                    //user property key는 "-"사용할 수 없음. "_"로 대체하여 저장
                    log.warn(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", parameter.key));
                    parameter.key = parameter.key.replace('-', '_');
                }

                // The length limit counts the key after replacement; a 51-character key is
                // rejected and nothing is stored for it.
                if (parameter.key.length() > 50) {
                    this.log.warn(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", parameter.key));
                    validation = false;
                }

                if (validation) {
                    // Besides lowercase letters and digits, the pattern also accepts "_" and ":".
                    // So "abx:level" passes, while "Level" and "lvl!" are rejected.
                    if (!Pattern.matches("^[a-z0-9_:]*$", parameter.key)) {
                        this.log.warn(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", parameter.key));
                        validation = false;
                    }
                }

            } else {
                this.log.warn(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", parameter.key));
            }

            if (validation) {
                //Well formatted item
                switch (parameter.kind) {
                    // Puts the value only when the key is absent or the stored value is not
                    // equals() to the new one; setting the same value twice leaves isDirty false.
                    case Set: {
                        //중복체크, 신규 삽입
                        if (!this.userProperties.containsKey(parameter.key) ||
                                    !this.userProperties.get(parameter.key).equals(parameter.value)) {
                            this.userProperties.put(parameter.key, parameter.value);
                            isDirty = true;
                        }
                        break;
                    }

                    // Removing a key that is not present changes nothing and does not mark the
                    // update dirty.
                    case Remove: {
                        //존재 여부 체크, 자료 삭제
                        if (this.userProperties.containsKey(parameter.key)) {
                            this.userProperties.remove(parameter.key);
                            isDirty = true;
                        }
                        break;
                    }
                }
            }

            // Runs for every polled parameter, rejected ones included, so the stored JSON matches
            // the map once the loop ends. A JSON failure is only logged and the loop continues.
            try {
                this.store.putValue("LAST_USER_PROPERTY", this.snapshot().toJson().toString());
            } catch (JSONException e) {
                this.log.error(e.toString());
            }
        }

        // The new id is written only after the loop, so the snapshots persisted inside the loop
        // still carry the previous id.
        if (isDirty) {
            // UserProperty에 변경이 있었을 경우에만 UUID 생성
            this.dispatcher.put(new PreferenceEntry(DataKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, this.getClass().getName(), true));
        }

        return isDirty;
    }

    /**
     * Copies the entries into a new HashMap so later updates to the live map do not show in the
     * returned model. The id is null until applyUpdates has first recorded one.
     */
    @Override
    public final UserPropertyModel snapshot() {
        // 현재 상태를 복사한 Map 으로 스냅샷 모델을 만든다
        HashMap<String, Object> clonedValue = new HashMap<>();

        for (String key : this.userProperties.keySet()) {
            clonedValue.put(key, this.userProperties.get(key));
        }
        UserPropertyModel userPropertyModel =
                new UserPropertyModel(this.dispatcher.getString(DataKey.STRING_USER_SNAPSHOT_ID, null), clonedValue);

        return userPropertyModel;
    }

}
