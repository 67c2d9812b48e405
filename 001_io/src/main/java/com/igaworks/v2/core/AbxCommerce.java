package com.igaworks.v2.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EventDataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AbxCommerce provides methods for tracking commerce events such as viewing the home screen,
 * categories and products, adding items to the cart or wish list, reviewing orders, refunds,
 * searches, shares and added payment information.
 */
public class AbxCommerce {
	/**
	 * This is public and not final, so any code may change it, and that changes how many slots the
	 * list-based categoryView fills. The single-argument categoryView does not read it.
	 */
	public static int MAX_COMMERCE_CATEGORY_NUMBER = 5;

	// Tracks the home screen view event when the user views the app's home screen.
	public static void viewHome() {
		viewHome(null);
	}

	// Tracks the home screen view event when the user views the app's home screen.
	public static void viewHome(SelveDexRm.AttrModel commerceExtraAttributes) {

		// This is checked before anything else, so a disabled SDK builds, logs and posts nothing.
		if (SelveDexRm.isSelvedexDisabled())
			return;

		// A null argument is replaced so that toJSONObject can always be called. Every overload
		// without attributes reaches this point by passing null.
		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		};

		// Copies the commerce extra attributes.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("viewHome"));
		// The event names in this class are the exact identifiers that are posted, so renaming one
		// changes what is reported.
		String abx_event = "view_home";

		// Convert extra attributes into commerce extra parameters
		JSONObject jCommerceParameter = CommonUtils.parseValueWithDataType(
				commerceRefinedAttributes, CommonUtils.FixType.PREFIX);
		JSONObject jCommerceAttrs = EventDataUtils.putItems(null, jCommerceParameter);

		// Events with no product list go through postAbxEvent, not postSameAbxEvent.
		SelveDexRm.postAbxEvent(abx_event, jCommerceAttrs);
	}

	// Tracks the view event for a specific category.
	public static void categoryView(SelveDexRm.CommerceCategoriesModel categoryModel, SelveDexRm.CommerceProductModel productModel) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		// A null productModel is added as a null element. The null-list check in the full overload
		// only covers a null list, not a null element inside it.
		productList.add(productModel);
		categoryView(categoryModel, productList, null);
	}

	// Tracks the view event for a specific category.
	public static void categoryView(SelveDexRm.CommerceCategoriesModel categoryModel, SelveDexRm.CommerceProductModel productModel, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		categoryView(categoryModel, productList, commerceExtraAttributes);
	}

	// Tracks the view event for a specific category.
	public static void categoryView(SelveDexRm.CommerceCategoriesModel categoryModel, List<SelveDexRm.CommerceProductModel> productModelList) {
		categoryView(categoryModel, productModelList, null);
	}

	// Tracks the view event for a specific category.
	public static void categoryView(SelveDexRm.CommerceCategoriesModel categoryModel, List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		};

		// Copies the commerce extra attributes, and creates new ones if the copy is null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("categoryView"));
		// This fallback keeps the category puts below from throwing when the clone yields null.
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// With a null model, all MAX_COMMERCE_CATEGORY_NUMBER slots get the empty name and the
		// event is still sent.
		if (categoryModel == null) {
			AbxLog.i("categoryView: categoryModel is null >> Auto change null to empty CommerceCategoriesModel", true);
			categoryModel = new SelveDexRm.CommerceCategoriesModel();
		}

		// A null list becomes empty rather than stopping the event, so a category_view with no
		// products is still posted.
		if (productModelList == null) {
			AbxLog.i("categoryView: productModelList is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		// Adds the categories to the extra attributes, always filling MAX_COMMERCE_CATEGORY_NUMBER slots.
		Iterator<String> categories = categoryModel.categoriesLinkedList.iterator();
		// Always writes exactly MAX_COMMERCE_CATEGORY_NUMBER keys, abx:category1 through
		// abx:category5 by default. With two categories, slots 1 and 2 get their names and slots 3
		// to 5 get the empty name passed through replaceWithJSONNull. A sixth or later category is
		// never sent by this overload.
		for (int i = 1; i <= MAX_COMMERCE_CATEGORY_NUMBER; i++) {
			// Each slot has its own try block, so one failed put is logged and the remaining slots
			// are still written.
			try {
				String categoryName = "";
				if (categories.hasNext()) {
					categoryName = categories.next();
				}
				commerceRefinedAttributes.put("abx:category" + i, CommonUtils.replaceWithJSONNull(categoryName));
			} catch (Exception e) {
				AbxLog.e(e, true);
			}
		}

		String abx_event = "category_view";

		// The category keys are added to the same object as the caller's extra attributes. An
		// extra attribute named abx:category1 to abx:category5 is overwritten by the category
		// slots.
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	/**
	 * Tracks the view event for hierarchical categories.
	 * Each category is included as a separate parameter named
	 * "abx:category1", "abx:category2", and so on.
	 * @param categoryModel CommerceCategoriesModel that contains the hierarchical category information
	 *                      for the category that is being viewed.
	 */
	public static void categoryView(SelveDexRm.CommerceCategoriesModel categoryModel) {

		if (SelveDexRm.isSelvedexDisabled()) {
			return;
		}

		// This overload takes no extra attributes, so the event carries only the category keys.
		JSONObject commerceRefinedAttributes = new JSONObject();

		if (categoryModel == null) {
			AbxLog.i("categoryView: categoryModel is null >> Auto change null to empty CommerceCategoriesModel", true);
			categoryModel = new SelveDexRm.CommerceCategoriesModel();
		}

		// Adds every category to the extra attributes.
		Iterator<String> categories = categoryModel.categoriesLinkedList.iterator();
		int unexpectedOverloadCount = 0;
		// This overload has no cap, unlike the one above. Seven categories give abx:category1
		// through abx:category7, and no empty slots are added when there are fewer than
		// MAX_COMMERCE_CATEGORY_NUMBER.
		while (categories.hasNext()) {
			// The counter is raised before the put, so numbering starts at 1. It is raised even
			// when the put fails, so each key matches its category's position and a failed entry
			// leaves a gap rather than shifting later names down.
			unexpectedOverloadCount++;
			try {
				String categoryName = categories.next();
				commerceRefinedAttributes.put("abx:category" + unexpectedOverloadCount, CommonUtils.replaceWithJSONNull(categoryName));
			} catch (Exception e) {
				AbxLog.e(e, true);
			}
		}

		// The conversion and post are wrapped so that any exception is logged rather than thrown
		// to the caller. The other methods in this class post without such a guard.
		try {

			// Posts an abx event with the constructed commerce attributes.
			String abx_event = "category_view";
			// Like viewHome and paymentInfoAdded, this path has no product list. It converts the
			// attributes with parseValueWithDataType and putItems, then calls
			// postAbxEvent. The product-based events instead hand the unconverted attributes to
			// postSameAbxEvent.
			JSONObject reservedCommerceParameters = CommonUtils.parseValueWithDataType(
					commerceRefinedAttributes, CommonUtils.FixType.PREFIX);
			JSONObject jCommerceAttrs = EventDataUtils.putItems(null, reservedCommerceParameters);

			SelveDexRm.postAbxEvent(abx_event, jCommerceAttrs);
		} catch (Exception e) {
			AbxLog.e(e, true);
		}
	}

	// Tracks the view event for a specific product.
	public static void productView(SelveDexRm.CommerceProductModel productModel) {
		// A null productModel becomes a one-element list holding null, not an empty list.
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		productView(productList, null);
	}

	// Tracks the view event for a specific product.
	public static void productView(SelveDexRm.CommerceProductModel productModel, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		productView(productList, commerceExtraAttributes);
		return;
	}

	// Tracks the view event for a specific product.
	public static void productView(List<SelveDexRm.CommerceProductModel> productModelList) {
		productView(productModelList, null);
	}

	// Tracks the view event for a specific product.
	public static void productView(List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		};

		// Copies the commerce extra attributes, and creates new ones if the copy is null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("productView"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		if (productModelList == null) {
			AbxLog.i("productView: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		String abx_event = "product_view";
		// The list may be empty here but is never null.
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the add to cart event for a single product.
	public static void addToCart(SelveDexRm.CommerceProductModel productModel) {
		// A null productModel becomes a one-element list holding null, not an empty list.
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		addToCart(productList, null);
	}

	// Tracks the add to cart event for a single product with additional commerce attributes.
	public static void addToCart(SelveDexRm.CommerceProductModel productModel, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		addToCart(productList, commerceExtraAttributes);
	}

	// Tracks the add to cart event for a list of product models.
	public static void addToCart(List<SelveDexRm.CommerceProductModel> productModelList) {
		addToCart(productModelList, null);
	}

	// Tracks the add to cart event for a list of product models with additional commerce attributes.
	public static void addToCart(List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce refined attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("addToCart"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("addToCart: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		String abx_event = "add_to_cart";
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the add to wishlist event for a single product.
	public static void addToWishList(SelveDexRm.CommerceProductModel productModel) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		addToWishList(productList, null);
	}

	// Tracks the add to wishlist event for a single product with additional commerce attributes.
	public static void addToWishList(SelveDexRm.CommerceProductModel productModel, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		addToWishList(productList, commerceExtraAttributes);
	}

	// Tracks the add to wishlist event for a list of product models.
	public static void addToWishList(List<SelveDexRm.CommerceProductModel> productModelList) {
		addToWishList(productModelList, null);
	}

	// Tracks the add to wishlist event for a list of product models with additional commerce attributes.
	public static void addToWishList(List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}
		
		// Initializes the commerce refined attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("addToWishList"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("addToWishList: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		String abx_event = "add_to_wishlist";
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the order review event with a single product.
	public static void reviewOrder(String order_id, SelveDexRm.CommerceProductModel productModel, double discount, double deliveryCharge) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		// A null productModel becomes a one-element list holding null, not an empty list.
		productList.add(productModel);
		reviewOrder(order_id, productList, discount, deliveryCharge, null);
	}

	// Tracks the order review event with a single product.
	public static void reviewOrder(String order_id, SelveDexRm.CommerceProductModel productModel, double discount, double deliveryCharge, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		reviewOrder(order_id, productList, discount, deliveryCharge, commerceExtraAttributes);
	}

	// Tracks the order review event for a list of product models.
	public static void reviewOrder(String order_id, List<SelveDexRm.CommerceProductModel> productModelList, double discount, double deliveryCharge) {
		reviewOrder(order_id, productModelList, discount, deliveryCharge, null);
	}

	// Tracks the order review event for a list of product models with additional commerce attributes.
	public static void reviewOrder(String order_id, List<SelveDexRm.CommerceProductModel> productModelList, double discount, double deliveryCharge, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		};

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("reviewOrder"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// Sets the order ID, discount, and delivery charge as part of the event parameters.
		try {
			// order_id may be null. It goes through replaceWithJSONNull, while discount and
			// deliveryCharge are primitive doubles and are put directly.
			commerceRefinedAttributes.put("abx:order_id", CommonUtils.replaceWithJSONNull(order_id));
			// The three puts share one try block. A NaN or infinite discount makes JSONObject.put
			// throw JSONException, which leaves abx:order_id set but skips abx:delivery_charge.
			// The event is still posted with what was set.
			commerceRefinedAttributes.put("abx:discount", discount);
			commerceRefinedAttributes.put("abx:delivery_charge", deliveryCharge);
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("reviewOrder: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		String abx_event = "review_order";
		// The order fields are already in the attributes at this point, so they go with whatever
		// postSameAbxEvent sends for the list.
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the refund event with a single product.
	public static void refund(String order_id, SelveDexRm.CommerceProductModel productModel, double penaltyCharge) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		refund(order_id, productList, penaltyCharge, null);
	}

	// Tracks the refund event with a single product and additional commerce attributes.
	public static void refund(String order_id, SelveDexRm.CommerceProductModel productModel, double penaltyCharge, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(productModel);
		refund(order_id, productList, penaltyCharge, commerceExtraAttributes);
	}

	// Tracks the refund event for a list of product models.
	public static void refund(String order_id, List<SelveDexRm.CommerceProductModel> productModelList, double penaltyCharge) {
		refund(order_id, productModelList, penaltyCharge, null);
	}

	// Tracks the refund event for a list of product models with additional commerce attributes.
	public static void refund(String order_id, List<SelveDexRm.CommerceProductModel> productModelList, double penaltyCharge, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("refund: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("refund"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// Sets the order ID, and penalty charge as part of the event parameters.
		try {
			commerceRefinedAttributes.put("abx:order_id", CommonUtils.replaceWithJSONNull(order_id));
			// A NaN or infinite penaltyCharge makes JSONObject.put throw, so abx:penalty_charge is
			// left out. The refund event is still posted.
			commerceRefinedAttributes.put("abx:penalty_charge", penaltyCharge);
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		String abx_event = "refund";
		// The order fields are already in the attributes at this point, so they go with whatever
		// postSameAbxEvent sends for the list.
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the search event with a keyword and a single product result.
	public static void search(String keyword, SelveDexRm.CommerceProductModel product) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		search(keyword, productList, null);
	}

	// Tracks the search event with a keyword, a single product result, and additional commerce attributes.
	public static void search(String keyword, SelveDexRm.CommerceProductModel product, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		search(keyword, productList, commerceExtraAttributes);
	}

	// Tracks the search event with a keyword and a list of product results.
	public static void search(String keyword, List<SelveDexRm.CommerceProductModel> products) {
		search(keyword, products, null);
	}

	// Tracks the search event with a keyword, a list of product results, and additional commerce attributes.
	public static void search(String keyword, List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		// If keyword is null, logs the occurrence and initializes it as an empty String.
		if (keyword == null) {
			AbxLog.i("search: keyword is null >> Auto change null to empty String", true);
			keyword = "";
		}

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("search: products is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("search"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		// Sets the keyword as part of the event parameters.
		try {
			// keyword is never null here because of the replacement above.
			commerceRefinedAttributes.put("abx:keyword", CommonUtils.replaceWithJSONNull(keyword));
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		String abx_event = "search";
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);

	}

	// Tracks the share event with a specific channel and a single product.
	public static void share(SelveDexRm.CommerceSharingChannel sharingChannel, SelveDexRm.CommerceProductModel product) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		share(sharingChannel, productList, null);
	}

	// Tracks the share event with a specific channel, a single product, and additional commerce attributes.
	public static void share(SelveDexRm.CommerceSharingChannel sharingChannel, SelveDexRm.CommerceProductModel product, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		share(sharingChannel, productList, commerceExtraAttributes);
	}

	// Tracks the share event with a specific channel and a list of products.
	public static void share(SelveDexRm.CommerceSharingChannel sharingChannel, List<SelveDexRm.CommerceProductModel> products) {
		share(sharingChannel, products, null);
	}

	// Tracks the share event with a specific channel, a list of products, and additional commerce attributes.
	public static void share(SelveDexRm.CommerceSharingChannel sharingChannel, List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		// If sharingChannel is null, logs the occurrence and initializes it as an empty CommerceSharingChannel.
		if (sharingChannel == null) {
			AbxLog.i("share: sharingChannel is null >> Auto change null to empty CommerceSharingChannel", true);
			// This gives the toString call below an object to call on, so abx:sharing_channel is
			// always written unless the put itself throws.
			sharingChannel = new SelveDexRm.CommerceSharingChannel(null);
		}

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("share"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		try {
			// sharingChannel cannot be null at this point.
			commerceRefinedAttributes.put("abx:sharing_channel", CommonUtils.replaceWithJSONNull(sharingChannel.toString()));
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("share: product list is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		String abx_event = "share";
		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);

	}

	// Tracks the list view event for a single product.
	public static void listView(SelveDexRm.CommerceProductModel product) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		listView(productList, null);
	}

	// Tracks the list view event for a single product with additional commerce attributes.
	public static void listView(SelveDexRm.CommerceProductModel product, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		listView(productList, commerceExtraAttributes);
	}

	// Tracks the list view event for a list of products.
	public static void listView(List<SelveDexRm.CommerceProductModel> products) {
		listView(products, null);
	}

	// Tracks the list view event for a list of products with additional commerce attributes.
	public static void listView(List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("listView: products is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("listView"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		String abx_event = "list_view";

		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the cart view event for a single product.
	public static void cartView(SelveDexRm.CommerceProductModel product) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		cartView(productList, null);
	}

	// Tracks the cart view event for a single product with additional commerce attributes.
	public static void cartView(SelveDexRm.CommerceProductModel product, SelveDexRm.AttrModel commerceExtraAttributes) {
		List<SelveDexRm.CommerceProductModel> productList = new ArrayList<>();
		productList.add(product);
		cartView(productList, commerceExtraAttributes);
	}

	// Tracks the cart view event for a list of products.
	public static void cartView(List<SelveDexRm.CommerceProductModel> products) {
		cartView(products, null);
	}

	// Tracks the cart view event for a list of products with additional commerce attributes.
	public static void cartView(List<SelveDexRm.CommerceProductModel> productModelList, SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;

		// If productModelList is null, logs the occurrence and initializes it as an empty ArrayList.
		if (productModelList == null) {
			AbxLog.i("cartView: products is null >> Auto change null to empty CommerceProductModel list", true);
			productModelList = new ArrayList<>();
		}

		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Initializes the commerce extra attributes and ensures it is not null.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("cartView"));
		commerceRefinedAttributes = (commerceRefinedAttributes != null) ? commerceRefinedAttributes : new JSONObject();

		String abx_event = "cart_view";

		SelveDexRm.postSameAbxEvent(productModelList, abx_event, commerceRefinedAttributes);
	}

	// Tracks the payment information added event.
	public static void paymentInfoAdded() {
		paymentInfoAdded(null);
	}

	// Tracks the payment information added event with additional commerce attributes.
	public static void paymentInfoAdded(SelveDexRm.AttrModel commerceExtraAttributes) {

		if (SelveDexRm.isSelvedexDisabled())
			return;
		
		if (commerceExtraAttributes == null) { 
			commerceExtraAttributes = new SelveDexRm.AttrModel();
		}

		// Copies the commerce extra attributes.
		JSONObject commerceRefinedAttributes = EventDataUtils.cloneJsonObject(
				commerceExtraAttributes.toJSONObject("paymentInfoAdded"));

		// The name has no underscore between payment and info. It is posted exactly as written.
		String abx_event = "paymentinfo_added";

		// Convert extra attributes into commerce extra parameters
		JSONObject jCommerceParameter = CommonUtils.parseValueWithDataType(
				commerceRefinedAttributes, CommonUtils.FixType.PREFIX);
		JSONObject jCommerceAttrs = EventDataUtils.putItems(null, jCommerceParameter);

		SelveDexRm.postAbxEvent(abx_event, jCommerceAttrs);
	}

}
