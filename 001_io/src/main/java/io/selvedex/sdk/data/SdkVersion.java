package io.selvedex.sdk.data;

public class SdkVersion {
    public static final String API_VERSION = "6.0.0";
    public static final String SDK_VERSION = "2.5.1.7";


    /**
     * 네 자리 숫자로 된 두 버전 정보를 비교 합니다.
     * @param oneVersion, sdk version
     * @param otherVersion, core version
     * @return if one version > other version 1, if one version == other version 0, if one version < other version -1
     * @throws Exception 버전이 네 자리가 아닌 경우
     */
    public static int compare(String oneVersion, String otherVersion) throws Exception {

        String oneVersions[] = oneVersion.split("\\.");
        String otherVersions[] = otherVersion.split("\\.");

        // Both versions must split into exactly four dot-separated parts, or an Exception is
        // thrown. A part that is not a number makes parseInt throw NumberFormatException.
        if(oneVersions.length == 4 && otherVersions.length == 4){

            for (int i = 0; i < oneVersions.length; i++) {
                if(Integer.parseInt(oneVersions[i]) > Integer.parseInt(otherVersions[i]))
                    return 1;
                else if(Integer.parseInt(oneVersions[i]) < Integer.parseInt(otherVersions[i]))
                    return -1;
            }
            return 0;
        }else{
            throw new Exception("Invalid SdkVersion!");
        }
    }
}
