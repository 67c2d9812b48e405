package com.igaworks.v2.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EventDataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AbxCommon {
    /**
     * Arguments:
     * - String orderID
     * - SelveDexRm.CommerceProductModel purchaseInfo
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     * 
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, SelveDexRm.CommerceProductModel purchaseInfo, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod) {
        // The list always holds exactly one element, even when purchaseInfo is null, so the
        // null-to-empty-list fallback in the full overload does not apply here.
        List<SelveDexRm.CommerceProductModel> arr = new ArrayList<>();
        arr.add(purchaseInfo);
        // This resolves to the List overload without orderSales, which passes 0 as orderSales.
        purchase(orderID, arr, discount, deliveryCharge, paymentMethod, null);
    }

    /**
     * Arguments:
     * - String orderID
     * - SelveDexRm.CommerceProductModel purchaseInfo
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     * - SelveDexRm.CommonProperties.Purchase (Extra event properties)
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, SelveDexRm.CommerceProductModel purchaseInfo, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod, SelveDexRm.CommonProperties.Purchase commerceExtraAttributes) {
        List<SelveDexRm.CommerceProductModel> arr = new ArrayList<>();
        arr.add(purchaseInfo);
        // Overloads without an orderSales argument report order_sales as 0.
        purchase(orderID, arr, 0d, discount, deliveryCharge, paymentMethod, commerceExtraAttributes);
    }

    /**
     * Arguments:
     * - String orderID
     * - SelveDexRm.CommerceProductModel purchaseInfo
     * - double orderSales
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, SelveDexRm.CommerceProductModel purchaseInfo, double orderSales, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod) {
        List<SelveDexRm.CommerceProductModel> arr = new ArrayList<>();
        arr.add(purchaseInfo);
        purchase(orderID, arr, orderSales, discount, deliveryCharge, paymentMethod, null);
    }

    /**
     * Arguments:
     * - String orderID
     * - SelveDexRm.CommerceProductModel purchaseInfo
     * - double orderSales
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     * - SelveDexRm.CommonProperties.Purchase (Extra event properties)
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, SelveDexRm.CommerceProductModel purchaseInfo, double orderSales, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod, SelveDexRm.CommonProperties.Purchase commerceExtraAttributes) {
        List<SelveDexRm.CommerceProductModel> arr = new ArrayList<>();
        arr.add(purchaseInfo);
        purchase(orderID, arr, orderSales, discount, deliveryCharge, paymentMethod, commerceExtraAttributes);
    }

    /**
     * Arguments:
     * - String orderID
     * - List<SelveDexRm.CommerceProductModel> purchaseInfo
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, List<SelveDexRm.CommerceProductModel> purchaseInfo, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod) {
        purchase(orderID, purchaseInfo, discount, deliveryCharge, paymentMethod, null);
    }

    /**
     * Arguments:
     * - String orderID
     * - List<SelveDexRm.CommerceProductModel> purchaseInfo
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     * - SelveDexRm.CommonProperties.Purchase (Extra event properties)
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, List<SelveDexRm.CommerceProductModel> purchaseInfo, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod, SelveDexRm.CommonProperties.Purchase commerceExtraAttributes) {
        purchase(orderID, purchaseInfo, 0d, discount, deliveryCharge, paymentMethod, commerceExtraAttributes);
    }

    /**
     * Arguments:
     * - String orderID
     * - List<SelveDexRm.CommerceProductModel> purchaseInfo
     * - double orderSales
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, List<SelveDexRm.CommerceProductModel> purchaseInfo, double orderSales, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod) {
        purchase(orderID, purchaseInfo, orderSales, discount, deliveryCharge, paymentMethod, null);
    }

    /**
     * Arguments:
     * - String orderID
     * - List<SelveDexRm.CommerceProductModel> purchaseInfo
     * - double orderSales
     * - double discount
     * - double deliveryCharge
     * - SelveDexRm.CommercePaymentMethod paymentMethod
     * - SelveDexRm.CommonProperties.Purchase (Extra event properties)
     *
     * These are reserved parameters for SelveDexRm server.
     */
    public static void purchase(String orderID, List<SelveDexRm.CommerceProductModel> purchaseInfo, double orderSales, double discount, double deliveryCharge, SelveDexRm.CommercePaymentMethod paymentMethod, SelveDexRm.CommonProperties.Purchase commerceExtraAttributes) {
        // When the SDK is disabled, nothing is logged, built or posted.
        if(SelveDexRm.isSelvedexDisabled()) return;

        // A null list still produces a purchase event, sent with no products.
        if(purchaseInfo == null) {
            AbxLog.i("purchase: purchaseList is null >> Auto change null to empty list", true);
            purchaseInfo = new ArrayList<>();
        }
        if(commerceExtraAttributes == null){
            commerceExtraAttributes = new SelveDexRm.CommonProperties.Purchase();
        }

        // The reserved keys below are written into a clone, not into the object returned by
        // toJSONObject().
        JSONObject extraProp = EventDataUtils.cloneJsonObject(commerceExtraAttributes.toJSONObject());
        // If cloning yields null, the event is still sent with the reserved keys only.
        if(extraProp==null) extraProp = new JSONObject();

        try {
            // The reserved keys are put after the extra properties, so they overwrite any extra
            // property with the same name.
            extraProp.put("abx:order_id", CommonUtils.replaceWithJSONNull(orderID));
            extraProp.put("abx:discount", discount);
            extraProp.put("abx:delivery_charge", deliveryCharge);

            // A null payment method is replaced so that toString() below cannot throw.
            if (paymentMethod == null) {
                paymentMethod = new SelveDexRm.CommercePaymentMethod(null);
                AbxLog.i("purchase: paymentMethod is null >> Auto change null to empty CommercePaymentMethod", true);
            }
            extraProp.put("abx:payment_method", CommonUtils.replaceWithJSONNull(paymentMethod.toString()));

            extraProp.put("abx:order_sales", orderSales);
        }catch (JSONException e) {
            AbxLog.e(e, true);
        }

        // Unlike the other events here, purchase takes the product list together with the shared
        // properties and is not passed through parseValueWithDataType.
        SelveDexRm.postSameAbxEvent(purchaseInfo,
                "purchase",
                extraProp);
    }

    /**
     * Sends the sign_up event with the given sign-up channel.
     */
    public static void signUp(SelveDexRm.CommonSignUpChannel signUpChannel) {
        signUp(signUpChannel, null);
    }

    /**
     * Sends the sign_up event with the given sign-up channel.
     *
     * These are reserved parameters for SelveDexRm server.
     *
     * - sign_channel
     */
    public static void signUp(SelveDexRm.CommonSignUpChannel signUpChannel, SelveDexRm.CommonProperties.SignUp commonSignUpProperty) {
        if (SelveDexRm.isSelvedexDisabled()) return;

        // A null channel is replaced so that toString() below cannot throw; the event is still
        // sent.
        if(signUpChannel == null) {
            AbxLog.i("signup: signUpChannel is null >> Auto change null to empty CommonSignUpChannel", true);
            signUpChannel = new SelveDexRm.CommonSignUpChannel(null);
        }

        if(commonSignUpProperty == null){
            commonSignUpProperty = new SelveDexRm.CommonProperties.SignUp();
        }
        // Work on a clone so that adding sign_channel leaves the caller's property object
        // untouched; fall back to an empty object if the clone is null.
        JSONObject property = EventDataUtils.cloneJsonObject(commonSignUpProperty.toJSONObject());
        if(property==null) property = new JSONObject();

        try {
            // sign_channel is put last and overwrites any same-named key in the user properties.
            property.put("abx:sign_channel", CommonUtils.replaceWithJSONNull(signUpChannel.toString()));
            String eventName = "sign_up";
            // Posting is inside the try, so a JSONException here means no sign_up event is sent at
            // all.
            SelveDexRm.postAbxEvent(eventName, CommonUtils.parseValueWithDataType(property, CommonUtils.FixType.PREFIX));
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * When your user uses any amount of credit such as golds, coins...
     */
    public static void useCredit(){
        useCredit(null);
    }

    /**
     * When your user uses any amount of credit such as golds, coins...
     */
    public static void useCredit(SelveDexRm.CommonProperties.UseCredit useCredit){

        if (SelveDexRm.isSelvedexDisabled()) return;

        if(useCredit == null){
            AbxLog.i("useCredit: useCredit property is null >> Auto change null to empty UseCredit", true);
            useCredit = new SelveDexRm.CommonProperties.UseCredit();
        }

        // A null clone falls back to an empty object, so use_credit is sent with no properties.
        JSONObject property = EventDataUtils.cloneJsonObject(useCredit.toJSONObject());
        if(property==null) property = new JSONObject();

        try {
            String eventName = "use_credit";
            SelveDexRm.postAbxEvent(eventName, CommonUtils.parseValueWithDataType(property, CommonUtils.FixType.PREFIX));
        }catch (Exception e){
            AbxLog.e(e, true);
        }
    }

    /**
     * Sends the app_update event with the current and previous app versions.
     */
    public static void appUpdate(SelveDexRm.CommonProperties.AppUpdate appUpdateProp) {
        if (SelveDexRm.isSelvedexDisabled()) return;

        if(appUpdateProp == null){
            AbxLog.i("appUpdate: version parameter is null >> Auto change null to empty AppUpdate", true);
            appUpdateProp = new SelveDexRm.CommonProperties.AppUpdate();
        }

        // This mutates the caller's AppUpdate object, so null versions become empty strings in the
        // caller's object as well as in the event.
        if(appUpdateProp.getCurrVer() == null) {
            AbxLog.i("appUpdate: current version parameter is null >> Auto change null to empty string", true);
            appUpdateProp.currVer = "";
        }

        if(appUpdateProp.getPrevVer() == null) {
            AbxLog.i("appUpdate: previous version parameter is null >> Auto change null to empty string", true);
            appUpdateProp.prevVer = "";
        }

        // The clone happens after the null versions are replaced, so the JSON carries "" instead
        // of a missing value.
        JSONObject property = EventDataUtils.cloneJsonObject(appUpdateProp.toJSONObject());
        if(property==null) property = new JSONObject();

        try {
            String eventName = "app_update";
            SelveDexRm.postAbxEvent(eventName, CommonUtils.parseValueWithDataType(property, CommonUtils.FixType.PREFIX));
        }catch (Exception e){
            AbxLog.e(e, true);
        }
    }

    /**
     * When your user invite or referral friends to join your app.
     *
     */
    public static void invite(SelveDexRm.CommonInviteChannel inviteChannel) {
        invite(inviteChannel, null);
    }

    /**
     * When your user invite or referral friends to join your app.
     *
     * These are reserved parameters for SelveDexRm server.
     *
     * - invite_channel
     */
    public static void invite(SelveDexRm.CommonInviteChannel inviteChannel, SelveDexRm.CommonProperties.Invite invite) {
        if (SelveDexRm.isSelvedexDisabled()) return;

        // A null channel is replaced so that toString() below cannot throw; the event is still
        // sent.
        if(inviteChannel == null) {
            AbxLog.i("invite: inviteChannel is null >> Auto change null to empty CommonInviteChannel", true);
            inviteChannel = new SelveDexRm.CommonInviteChannel(null);
        }

        if(invite == null){
            invite = new SelveDexRm.CommonProperties.Invite();
        }
        JSONObject property = EventDataUtils.cloneJsonObject(invite.toJSONObject());
        if(property==null) property = new JSONObject();

        try {
            // invite_channel is put after the user properties and wins on a key clash; a
            // JSONException here means no invite event is sent.
            property.put("abx:invite_channel", CommonUtils.replaceWithJSONNull(inviteChannel.toString()));
            String eventName = "invite";
            SelveDexRm.postAbxEvent(eventName, CommonUtils.parseValueWithDataType(property, CommonUtils.FixType.PREFIX));
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }
}
