/*
 * Checks CommonUtils.split through the sizes of the pages it returns for a list of zeros, and
 * EventDataUtils.putItems on an empty and a one-product array. Page sizes show full pages followed
 * by a shorter rest, and an empty list still gives one page.
 */
package io.selvedex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Paging of items: a product list is cut into pages of at most the page length, an empty list
 * still gives one page, and a page without products carries no abx:items.
 */
public class ItemPagingTest {

    /**
     * Splits a list of listSize zeros into pages of pageLength and returns each page's size in
     * order.
     */
    private static List<Integer> pageSizes(int listSize, int pageLength) {
        List<Integer> sizes = new ArrayList<>();
        for (List<Integer> page : CommonUtils.split(new ArrayList<>(Collections.nCopies(listSize, 0)), pageLength)) {
            sizes.add(page.size());
        }
        return sizes;
    }

    @Test
    public void listsAreCutIntoFullPagesAndARest() throws Exception {
        // 250 items in pages of 100 give two full pages and a rest of 50.
        assertEquals(Arrays.asList(100, 100, 50), pageSizes(250, 100));
        assertEquals(Arrays.asList(100), pageSizes(100, 100));
        // An empty list still gives one page, with no items in it.
        assertEquals(Arrays.asList(0), pageSizes(0, 100));

        JSONObject attributes = new JSONObject().put("abx:order_id", "o-1");
        // With no products, the attributes get no abx:items key at all.
        assertFalse(EventDataUtils.putItems(new JSONArray(), attributes).has("abx:items"));
        // Each product's fields come out as typed strings, so p-1 becomes string:p-1.
        assertEquals("string:p-1", EventDataUtils.putItems(new JSONArray().put(new JSONObject().put("abx:product_id", "p-1")), attributes)
                .getJSONArray("abx:items").getJSONObject(0).getString("abx:product_id"));
    }
}
