package com.vellavo.common

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Class Name  :GoogleEventApi
 * Description :구글 파이어베이스 이벤트핸들러
 **/
object GoogleEventApi {

    /**
     * Must be set through initGoogleEventApi before any event call. Until then every event is
     * dropped, because the uninitialized-property exception is caught and only printed.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Lets Java callers write GoogleEventApi.initGoogleEventApi(...) without going through
     * INSTANCE.
     */
    @JvmStatic
    fun initGoogleEventApi(firebaseAnalytics: FirebaseAnalytics){
        // A later call replaces the instance, so every event after it goes to the new one.
        mFirebaseAnalytics = firebaseAnalytics
    }

    /**
     * Function Name : googleEventLogin(String method, String user_id)
     * Description   : 구글 이벤트 로그인
     * Parameters    : String method, String user_id
     * Return        : void
     */
    @JvmStatic
    public fun googleEventLogin(method: String, user_id:String) {
        println("googleEventLogin method = $method, user_id = $user_id")
        // Any failure while building or logging the event is printed and swallowed, so the caller
        // never learns that it was lost.
        try{
            val bundle = Bundle()
            bundle.putString("method", method)
            bundle.putString("user_id", user_id)

            mFirebaseAnalytics.logEvent("login", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Function Name : googleEventSignUp(String method, String user_id)
     * Description   : 구글 회원가입 이벤트
     * Parameters    : String method, String user_id
     * Return Type   : void
     */
    @JvmStatic
    public fun googleEventSignUp(method: String, user_id:String) {
        try{
            val bundle = Bundle()
            bundle.putString("method", method)
            bundle.putString("user_id", user_id)
            // Same keys as login, so both events can be grouped by method and user_id.
            mFirebaseAnalytics.logEvent("sign_up", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Function Name  : googleEventSelectContent(String contentType, String itemID, String user_id)
     * Description    : 콘텐츠 선택 이벤트
     * Parameters     : String contentType, String itemID, String user_id
     * Return Type    : void
     */
    @JvmStatic
    public fun googleEventSelectContent(contentType: String, itemID:String, user_id:String) {
        try{
            val bundle = Bundle()
            bundle.putString("content_type", contentType)
            bundle.putString("item_id", itemID)
            bundle.putString("user_id", user_id)
            mFirebaseAnalytics.logEvent("select_content", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Function Name     : googleEventSelectItem()
     * Description       : 아이템 선택 이벤트
     * Return Type       : void
     */
    @JvmStatic
    public fun googleEventSelectItem(item_list_id:String, item_list_name:String, item_id:String, item_name:String,  user_id:String) {
        try{
            val bundle = Bundle()
            bundle.putString("item_list_id", item_list_id)
            bundle.putString("item_list_name", item_list_name)

            val itemBundle = Bundle()
            itemBundle.putString("item_id", item_id)
            itemBundle.putString("item_name", item_name)
            // "items" is an array holding one bundle with the chosen item's id and name. The list
            // id and name stay on the outer bundle.
            bundle.putParcelableArray("items", arrayOf(itemBundle))
            bundle.putString("user_id", user_id)

            mFirebaseAnalytics.logEvent("select_item", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Function Name  :googleEventShare(String contentType, String method, String item_id, String user_id)
     * Description    :공유 이벤트
     * Parameters     :String contentType, String method, String item_id, String user_id
     * Return type    :void
     */
    @JvmStatic
    public fun googleEventShare(contentType:String, method:String, item_id:String, user_id:String) {
        try{
            val bundle = Bundle()
            bundle.putString("method", method)
            bundle.putString("content_type", contentType)
            bundle.putString("item_id", item_id)
            bundle.putString("user_id", user_id)
            mFirebaseAnalytics.logEvent("share", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
