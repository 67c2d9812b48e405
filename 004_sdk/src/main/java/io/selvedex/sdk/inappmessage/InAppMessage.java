package io.selvedex.sdk.inappmessage;

import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인앱 메시지 클래스
 */
public final class InAppMessage {
    private final String blackColor = "#000000";
    private final String whiteColor = "#FFFFFF";
    private final JSONArray items;

    final String messageId;
    final String imageUrl;

    final String titleColor;
    final String bodyColor;
    final String title;
    final String body;
    final String align;

    private JSONObject action;
    final JSONObject button;
    final String backgroundColor;
    final String closeButtonColor;
    final String closeButtonBorderColor;
    final String borderColor;
    final int itemCount;
    final public String type;
    Bitmap image;
    String imagePath;
    Boolean hasImage;
    Bitmap secondImage;
    String secondImagePath;
    Boolean hasSecondImage;


    /**
     * 인앱 메시지 생성자
     * @param _messageId 인앱 식별자
     * @param _type 인앱 타입
     * @param _imageUrl 인앱 이미지 URL
     * @param _actionJson 인앱 액션
     * @param _backgroundColor 배경 색상
     * @param _borderColor 테두리 색상
     * @param _textsJson 문구
     * @param _itemsJson 아이템 객체
     * @param _closeButtonColor 닫기 버튼 색상
     * @param _closeButtonBorderColor 닫기 버튼 테두리 색상
     * @param _buttonJson 버튼 객체
     */

    public InAppMessage(String _messageId, String _type, String _imageUrl, Bitmap _image, String _imagePath, Boolean _hasImage, Bitmap _secondImage, String _secondImagePath, Boolean _hasSecondImage,
            String _actionJson, String _backgroundColor, String _borderColor, String _textsJson, String _itemsJson,
            String _closeButtonColor, String _closeButtonBorderColor, String _buttonJson) {
        this.messageId = _messageId;
        this.type = _type;
        this.imageUrl = _imageUrl;

        // 이미지관련 처리
        this.image = _image;
        this.imagePath = _imagePath;
        this.hasImage = _hasImage;
        this.secondImage = _secondImage;
        this.secondImagePath = _secondImagePath;
        this.hasSecondImage = _hasSecondImage;

        // 컬러값 설정
        this.backgroundColor = "null".equals(_backgroundColor) ? whiteColor : _backgroundColor;
        this.borderColor = "null".equals(_borderColor) ? "#EEEEEEEE" : _borderColor;
        this.closeButtonColor = (null == _closeButtonColor || "null".equals(_closeButtonColor)) ? whiteColor : _closeButtonColor;
        this.closeButtonBorderColor = (null == _closeButtonBorderColor || "null".equals(_closeButtonBorderColor)) ? blackColor : _closeButtonBorderColor;

        // 기본 문구 초기화
        String _title = "";
        String _body = "";
        String _titleColor = blackColor;
        String _bodyColor = blackColor;
        String _align = MessageViewFactory.TextAlignment.CENTER.value;
        JSONObject _button;
        JSONArray _items;
        int _itemCount;
        JSONObject _action = null;

        try {
            // null값이 아닌 json 문자열만 json 객체로 컨버팅
            _button = null == _buttonJson ? null : new JSONObject(_buttonJson);
            _items = null == _itemsJson ? null : new JSONArray(_itemsJson);

            // 아이템카운트 설정
            _itemCount = _items == null ? 0 : _items.length();

            JSONObject textsJson = null == _textsJson ? null : new JSONObject(_textsJson);

            // textsJson nullcheck
            if(_textsJson != null) {
                _title = textsJson.getString("title");
                _titleColor = textsJson.getString("title_color");
                _body = textsJson.getString("body");
                _bodyColor = textsJson.getString("body_color");
                _align = textsJson.getString("align");
            }
            _action = null == _actionJson ? null : new JSONObject(_actionJson);
        }
        catch (JSONException e) {
            // Any parse failure, including one in the action or texts string, replaces items,
            // button and action with empty JSON values. A bad action string therefore also drops
            // items and a button that had already parsed. Text fields read before the failing key
            // keep their parsed values, and the rest keep the defaults above.
            AbxLog.e("JsonError while construct inAppMessage" + Arrays.toString(e.getStackTrace()), true);
            _items = new JSONArray();
            _itemCount = 0;
            _button = new JSONObject();
            _action = new JSONObject();
        }

        this.items = _items;
        this.itemCount = _itemCount;
        this.button = _button;
        this.title = _title;
        this.titleColor = _titleColor;
        this.body = _body;
        this.bodyColor = _bodyColor;
        this.align = _align;
        this.action = _action;
    }

    /**
     * 이미지 사용 가능 여부를 반환한다
     * @return 이미지 사용 가능 여부
     */
    public final boolean isImageSet() {
        // hasImage is a boxed Boolean that may be null. Returning it directly would throw on
        // unboxing, so null counts as no image.
        if(hasImage == null) {
            return false;
        }
        else {
            return hasImage;
        }
    }

    /**
     * 두번째 이미지 사용 가능 여부를 반환한다
     * @return 두번째 이미지 사용 가능 여부
     */
    public final boolean isSecondImageSet() {
        if(hasSecondImage == null) {
            return false;
        }
        else {
            return hasSecondImage;
        }
    }

    /**
     * 액션 식별자를 반환한다
     * @return 액션 식별자
     */
    public final String getActionId() {
        // Nullpointer exception check
        try {
            // optString gives an empty string for a missing key. Null comes back only when action
            // itself is null, as after a failed setAction or a null action string.
            String _actionId = this.action.optString("action_id");
            return _actionId;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 액션 타입을 반환한다
     * @return 액션 타입
     */
    public final String getActionType() {
        // Nullpointer exception check
        try {
            String actionType = this.action.optString("action_type");
            return actionType;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 액션 아규멘트를 반환한다
     * @return 액션 아규멘트
     */
    public final String getActionArg() {
        // Nullpointer exception check
        try {
            String actionArg = this.action.optString("action_arg");
            return actionArg;
        } catch (NullPointerException e) {
            return null;
        }
    }


    /**
     * 아이템의 텍스트를 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 텍스트
     */
    public final String getItemText(int _idx) {
        // Nullpointer exception check
        try {
            // An index outside 0..itemCount-1 makes getJSONObject throw JSONException, so the
            // caller gets null rather than an exception.
            JSONObject item = this.items.getJSONObject(_idx);
            return item.getString("text");
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 아이템의 Action id 를 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 Action id
     */
    public final String getItemActionId(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            // An item without a click_action object, or without the requested key, yields null.
            JSONObject action = item.getJSONObject("click_action");
            String actionId = action.getString("action_id");
            return actionId;
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 아이템의 Action type 을 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 Action type
     */
    public final String getItemActionType(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            JSONObject action = item.getJSONObject("click_action");
            String actionType = action.getString("action_type");
            return actionType;
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 아이템의 Action argment 를 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 Action argument
     */
    public final String getItemActionArg(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            JSONObject action = item.getJSONObject("click_action");
            String actionArg = action.getString("action_arg");
            return actionArg;
        }
        // 주의! json 파싱 에러와 NullPointer를 둘다 처리해야 한다
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 아이템의 텍스트 컬러를 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 텍스트 컬러
     */
    public final String getItemTextColor(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            String textColor = item.getString("text_color");
            return textColor;
        }
        catch(JSONException e) {
            // This fallback matches the class default black used for text colors.
            return "#000000";
        }
        catch (NullPointerException e) {
            return "#000000";
        }
    }

    /**
     * 아이템의 백그라운드 색상을 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 백그라운드 색상
     */
    public final String getItemBgColor(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            String bgColor = item.getString("bg_color");
            return bgColor;
        }
        catch(JSONException e) {
            // This fallback matches the class default white used for backgrounds.
            return "#FFFFFF";
        }
        catch (NullPointerException e) {
            return "#FFFFFF";
        }
    }

    /**
     * 아이템의 테두리색상을 반환한다
     * @param _idx 아이템 인덱스
     * @return 아이템의 테두리색상
     */
    public final String getItemBorderColor(int _idx) {
        try {
            JSONObject item = this.items.getJSONObject(_idx);
            String borderColor = item.getString("border_color");
            return borderColor;
        }
        catch(JSONException e) {
            return "#000000";
        }
        catch (NullPointerException e) {
            return "#000000";
        }
    }

    /**
     * 버튼 액션 id 를 반환한다
     * @return 버튼 액션 id
     */
    public final String getButtonActionId() {
        try {
            // button is null when no button string was given, and the NullPointerException catch
            // turns that into a null result.
            JSONObject action = this.button.getJSONObject("click_action");
            String actionId = action.getString("action_id");
            return actionId;
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 버튼 액션 type 을 반환한다
     * @return 버튼 액션 type
     */
    public final String getButtonActionType() {
        try {
            JSONObject action = this.button.getJSONObject("click_action");
            String actionType = action.getString("action_type");
            return actionType;
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 버튼 액션 아규먼트를 반환한다
     * @return 버튼 액션 아규먼트
     */
    public final String getButtonActionArg() {
        try {
            JSONObject action = this.button.getJSONObject("click_action");
            String actionTypeArg = action.getString("action_arg");
            return actionTypeArg;
        }
        catch(JSONException e) {
            return null;
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 인앱 액션을 설정한다. 파싱에 실패하면 액션은 null 이 된다
     * @param _actionJson 인앱 액션 json 문자열
     */
    public final void setAction(String _actionJson) {
        // On a parse failure action becomes null, unlike the constructor, which falls back to an
        // empty object. The action getters then return null instead of empty strings.
        try {
            this.action = new JSONObject(_actionJson);
        } catch (JSONException e) {
            this.action = null;
        }
    }
}
