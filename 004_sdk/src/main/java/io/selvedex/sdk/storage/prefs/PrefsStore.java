package io.selvedex.sdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

/**
 * 애플리케이션의 로컬 저장소를 관리하는 클래스입니다.
 * SharedPreferences를 사용하여 key-value 형태의 데이터를 저장하고 관리합니다.
 */
public final class PrefsStore implements DataStorage {

    // 애플리케이션 컨텍스트
    private Context context;

    // SharedPreferences 인스턴스
    private SharedPreferences prefs;

    /**
     * 생성자
     *
     * @param ctx 애플리케이션 컨텍스트
     */
    public PrefsStore(Context ctx) {
        context = ctx;
        // Mode 0 is Context.MODE_PRIVATE. The file name is resolved once here, so a store written
        // earlier under another "shared_prefs:" file keeps being used for the lifetime of this
        // instance.
        prefs = context.getSharedPreferences(findPrefsName(), 0);
    }

    /**
     * 문자열 데이터를 저장합니다.
     *
     * @param key 키
     * @param value 값
     */
    @Override
    public final void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * 키에 해당하는 문자열 값을 반환합니다.
     *
     * @param key 키
     * @return 저장된 값, 없으면 null
     */
    @Override
    public final String get(String key) {
        return prefs.getString(key, null);
    }

    /**
     * 모든 SharedPreferences 데이터를 삭제합니다.
     */
    @Override
    public final void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * SharedPreferences 파일명을 찾습니다.
     * 기존 파일을 확인하여 적절한 파일명을 반환합니다.
     *
     * @return SharedPreferences 파일명
     */
    private String findPrefsName() {
        // This default is returned when the directory is missing, empty or unreadable (listFiles
        // returns null), or when no candidate file qualifies.
        String fileName = "shared_prefs:io.selvedex";

        String prefPath = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " + prefPath, true);
        File[] list;
        if ((list = new File(prefPath).listFiles()) != null && list.length > 0) {
            AbxLog.d("SharedPreference Size: " + list.length, true);
            for (File sharedPreference : list) {
                // An existing default file always wins, before any other file is opened.
                if (sharedPreference.getName().equals("shared_prefs:io.selvedex.xml")) {
                    AbxLog.d("Selected fileName: " + sharedPreference.getName(), true);
                    return fileName;
                }
            }

            // Otherwise the first other "shared_prefs:" file holding "abx_data_registry_v1" is
            // adopted. listFiles order is unspecified, so with several such files the choice is
            // not fixed.
            for (File sharedPreference : list) {
                if (sharedPreference.getName().contains("shared_prefs:")) {
                    AbxLog.d("FileName: " + sharedPreference.getName(), true);
                    // getSharedPreferences expects the name without the ".xml" suffix. replace
                    // strips every ".xml" occurrence, not only the trailing one.
                    String name = sharedPreference.getName().replace(".xml", "");
                    SharedPreferences pref = context.getSharedPreferences(name, 0);
                    if (pref == null) {
                        continue;
                    }

                    String selvedex = pref.getString("abx_data_registry_v1", null);
                    if (selvedex != null) {
                        fileName = name;
                        AbxLog.d("Selected fileName: " + fileName, true);
                        return fileName;
                    }
                }
            }
            return fileName;
        }
        return fileName;
    }
}
