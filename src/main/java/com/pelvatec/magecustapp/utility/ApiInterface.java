/*
 * Declares the REST calls as Retrofit endpoints. Each relative path resolves against the base URL
 * given to ApiClient.getClient, and each method returns a Call that the caller must enqueue or
 * execute. Request bodies are Gson JSON objects or maps, and replies are read as JsonObject,
 * JsonArray, String or Boolean. The guest-cart methods take a cart id in the path.
 */
package com.pelvatec.magecustapp.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * The reply body is read as a String; LoginCustomer saves it whole as the token.
     */
    @POST("integration/customer/token")
    Call<String> getLogin(@Body JsonObject jsonObject);

    @POST("customers")
    Call<JsonObject> createCustomer(@Body JsonObject jsonObject);

    /**
     * Filters on one field equal to one value and pages the result, taking currentPage before
     * pageSize, so getProductList(f, v, 2, 20) asks for page 2 of 20 items.
     */
    @GET("products")
    Call<JsonObject> getProductList(@Query("searchCriteria[filterGroups][0][filters][0][field]") String field,
                                    @Query("searchCriteria[filterGroups][0][filters][0][value]") String value,
                                    @Query("searchCriteria[currentPage]") int currentPage,
                                    @Query("searchCriteria[pageSize]") int pageSize);

    /**
     * Here pageSize comes before the page number, the reverse of getProductList, so
     * getSearchProductList(n, f, v, 20, 2) asks for page 2 of 20 items.
     */
    @GET("search")
    Call<JsonObject> getSearchProductList(@Query("searchCriteria[requestName]") String name,
                                          @Query("searchCriteria[filterGroups][0][filters][0][field]") String searchby,
                                          @Query("searchCriteria[filterGroups][0][filters][0][value]") String value,
                                          @Query("searchCriteria[pageSize]") int pageSize,
                                          @Query("searchCriteria[currentPage]") int page);

    @GET("pelvatec/headless-commerce/getCart/{id}")
    Call<JsonArray> getCartsDetail(@Path("id") String cartId);

    @GET("products/{id}")
    Call<JsonObject> getProductDetails(@Path("id") String productId);

    @GET("categories")
    Call<JsonObject> getCategories();

    @GET(" directory/countries")
    Call<JsonArray> getCountry();

    @GET("directory/currency")
    Call<JsonObject> getCurrency();

    /**
     * Retrofit URL-encodes path values before putting them into the path.
     */
    @GET("guest-carts/{id}/items")
    Call<JsonArray> getCartsData(@Path("id") String cartId);

    /**
     * The map is sent as a flat JSON object of string fields, and the reply is read as a String.
     */
    @POST("guest-carts")
    Call<String> createGuestCart(@Body HashMap<String, String> jsonObject);

    @POST("guest-carts/{id}/items")
    Call<JsonObject> addItemToCart(@Body JsonObject jsonObject, @Path("id") String cartId);

    @POST("guest-carts/{id}/shipping-information")
    Call<JsonObject> addShippingInformation(@Body JsonObject jsonObject, @Path("id") String cartId);

    @POST("guest-carts/{id}/estimate-shipping-methods")
    Call<JsonArray> addShippingAddress(@Body JsonObject jsonObject, @Path("id") String cartId);

    @POST("guest-carts/{id}/payment-information")
    Call<String> addPaymentInformation(@Body JsonObject jsonObject, @Path("id") String cartId);

    /**
     * The second path segment is filled from the sku argument, and the reply is parsed as a
     * Boolean.
     */
    @DELETE("guest-carts/{id}/items/{sku}")
    Call<Boolean> deleteitemFromCart(@Path("id") String id, @Path("sku") String sku);

    /**
     * The nested map is sent as a JSON object whose values are objects of string fields; the
     * itemId in the path selects the cart line to update.
     */
    @PUT("guest-carts/{id}/items/{itemId}")
    Call<JsonObject> editItemFromCart(@Body HashMap<String, Map<String, String>> jsonObject, @Path("id") String id, @Path("itemId") String itemId);
}
