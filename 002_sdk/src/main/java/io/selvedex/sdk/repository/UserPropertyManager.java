/*
 * Holds the user's property map, seeded from the JSON stored under LAST_USER_PROPERTY and changed
 * only through applyChanges. applyChanges validates each queued SET or REMOVE action, applies the
 * valid ones, and writes the whole profile back after every action. When anything changed, it
 * stores a new random snapshot id in DataRegistry. snapshot pairs a copy of the map with that id.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.component.DataModule;
import io.selvedex.sdk.domain.model.ProfileData;
import io.selvedex.sdk.domain.model.UserEvent;
import io.selvedex.sdk.storage.prefs.PrefStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱이 종료될때 UserPropertyManager가 가지고있던 정보들이 사라지지 않게 하기위해서,
 * 유저프로퍼티가 변경될때마다 저장소에 JSON으로 저장하고있다. 그리고 UserPropertyManager가
 * 생성될때 저장소에 JSON으로 저장한 마지막 유저프로퍼티를 읽어와 유저프로파일을 유지시키고있다.
 */

public final class UserPropertyManager
{

    private DataModule logger;
    private PrefStore storage;
    private HashMap<String, Object> properties;
    private DataRegistry dataRegistry;

    /**
     * If the stored JSON fails part way, keys read before the failure stay and the error is
     * logged.
     */
    public UserPropertyManager(PrefStore storage, DataModule logger, DataRegistry dataRegistry)
    {
        this.properties = new HashMap<>();
        this.storage = storage;
        this.logger = logger;
        this.dataRegistry = dataRegistry;
        String necessaryProperties = storage
        .getValue("LAST_USER_PROPERTY");
        if (necessaryProperties != null) {
            try {
                JSONObject jsonObj = new JSONObject(necessaryProperties);
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    Object value = jsonObj.get(key);
                    properties.put(key, value);
                }
            } catch (Exception e) {
                this.logger.error(e.toString());
            }
        }
    }

    /**
     * Drains the event's action queue, so applying the same UserEvent a second time does nothing.
     * Returns true only if at least one SET stored a different value or one REMOVE deleted an
     * existing key.
     */
    public final Boolean applyChanges(UserEvent event)
    {
        boolean changed = false;

        Queue<UserEvent.Action> actions = event.actions;

        while (!actions.isEmpty()) {
            UserEvent.Action currentAction = actions.poll();

            // 유효하지 않은 키는 적용하지 않고 저장만 한다
            boolean valid = true;

            if (CommonUtils.isNullOrEmpty(currentAction.key)) {
                logger.warn(
                String.format(
                "UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s",
                currentAction.key
                )
                );
                valid = false;
            }

            if (valid) {
                if (currentAction.key.contains("-")) {
                    logger.warn(
                    String.format(
                    "UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s",
                    currentAction.key
                    )
                    );
                    // The replacement happens before the length and pattern checks, so "user-name"
                    // is stored as "user_name".
                    currentAction.key = currentAction.key.replace('-', '_');
                }

                // The limit counts characters after the replacement, so a key of 51 characters is
                // rejected even if it contained dashes.
                if (currentAction.key.length() > 50) {
                    logger.warn(
                    String.format(
                    "UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s",
                    currentAction.key
                    )
                    );
                    valid = false;
                }
            }

            // Allows only lowercase letters, digits, '_' and ':'; "User-Name" becomes "User_Name"
            // and is then rejected because of its capitals.
            if (valid && !Pattern.matches("^[a-z0-9_:]*$", currentAction.key)) {
                logger.warn(
                String.format(
                "UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s",
                currentAction.key
                )
                );
                valid = false;
            }

            if (valid) {
                switch (currentAction.operation) {
                    case SET: {
                        // A SET carrying the value already stored counts as no change and leaves
                        // changed as it was.
                        if (properties.containsKey(currentAction.key) &&
                        properties.get(currentAction.key).equals(currentAction.value)) {
                            break;
                        }

                        properties.put(currentAction.key, currentAction.value);
                        changed = true;
                        break;
                    }
                    case REMOVE: {
                        if (properties.containsKey(currentAction.key)) {
                            properties.remove(currentAction.key);
                            changed = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Runs after every action, valid or not, so a queue of three actions writes the full
            // profile three times.
            try {
                storage.putValue(
                "LAST_USER_PROPERTY",
                snapshot().toJson().toString()

                );
            } catch (JSONException e) {
                logger.error(e.toString());

            }
        }
        if (changed) {
            // A fresh UUID marks each call that changed the map. At priority 5 it is dropped if a
            // higher-priority id is already stored, and because it is persistent it marks the
            // registry dirty.
            dataRegistry.put(
            new DataUnit(
            DataKey.STRING_USER_SNAPSHOT_ID,
            UUID.randomUUID().toString(),
            5,
            getClass().getName(),
            true
            )
            );
        }
        return changed;
    }

    /**
     * Copies the map so that later changes do not alter the returned ProfileData, though the
     * values themselves are shared. The id is null when the registry holds no
     * STRING_USER_SNAPSHOT_ID.
     */
    public final ProfileData snapshot()
    {
        Map<String, Object> props = new HashMap<>();
        for (String key : properties.keySet()) {
            props.put(key, properties.get(key));
        }
        return new ProfileData(
        dataRegistry.getString(DataKey.STRING_USER_SNAPSHOT_ID, null),
        props
        );
    }
}
