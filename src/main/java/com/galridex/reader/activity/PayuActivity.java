/*
 * Runs a payment-gateway checkout inside a WebView. onCreate chooses the merchant key and gateway
 * mode, either from the session's organisation settings (optionally per country) or from app
 * resources. It then reads the buyer and order from the launching Intent, fills paymentParams and
 * starts FetchHashTask. That task posts the same fields to the server's hash endpoint off the UI
 * thread. On HTTP 200 it stores the body as paymentHash and calls startPayment, which loads a
 * self-submitting form. The gateway page reports the outcome through PaymentJsBridge: success
 * forwards the order to PostPaymentActivity, while cancel and failure just close the screen.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AppConfig;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiResponse;
import resources.StringRes;

public class PayuActivity extends BasePaymentActivity {
    private WebView webView;
    /**
     * Sent as "key" both to the hash endpoint and in the posted form; both read this one field, so
     * it must be final before FetchHashTask starts.
     */
    private String merchantKey = "";
    private String baseUrl = "";
    /**
     * Written on the background thread by requestHash from the response body, and read only after
     * handleHashResult has seen "true".
     */
    private String paymentHash;
    private String orderId;
    /**
     * Uses the "#.00" pattern, so 499.5 becomes "499.50", and an amount below one has no leading
     * zero: 0.5 becomes ".50".
     */
    private String formattedAmount;
    private String email = "";
    private String phone = "";
    private String customerName = "";
    private String promoCode = "";
    private String promoCodeId = "";
    private String productInfo = "";
    private ProgressDialog progressDialog;
    private SessionUtility session;
    private ApplicationLevel application;
    private int itemCount;
    private String itemIds = "";
    private String currencySymbol = "";
    /**
     * Either "/payum/hash" or "/payub/hash", chosen from isPayUMoney in onCreate.
     */
    private String hashUrlPath;
    /**
     * Declared as a raw Map, which is why startPayment casts every value to String.
     */
    private Map paymentParams;
    /**
     * True when the gateway string equals "payumoney" ignoring case; it switches the key field,
     * the hash path, the return URLs and the extra service_provider field.
     */
    boolean isPayUMoney = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        application = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(this);
        String pg;
        if (session.isCoursePlatform()) {
            pg = session.getOrganisationPaymentGateway();
        } else {
            pg = session.getResponseString("paymentGateway");
        }
        if (session.isCoursePlatform()) {
            try {
                JSONObject country = null;
                String countryCode = session.getCountryCode();
                // Per-country keys are used only when the default country code is enabled, a code
                // exists and the "checkoutV2" flag is off; otherwise the keys come from the top
                // level of the organisation response.
                if (session.isDefaultCountryCodeEnabled() && (countryCode != null) && (!session.getResponseFlagOr("checkoutV2", false))) {
                    country = session.getOrganisationResponse().getJSONObject("countryPG").getJSONObject(countryCode);
                } else {
                    country = session.getOrganisationResponse();
                }
                if (pg.equalsIgnoreCase("payumoney")) {
                    isPayUMoney = true;
                    merchantKey = country.getString("payumoneyKey");
                } else {
                    isPayUMoney = false;
                    merchantKey = country.getString("payubizKey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Outside the course platform, the mode comes from the stored gateway string and the
            // key from a string resource.
            isPayUMoney = "payumoney".equalsIgnoreCase(pg);
            merchantKey = getResources().getString(StringRes.merchant_key);
        }
        if (isPayUMoney) {
            hashUrlPath = "/payum/hash";
        } else {
            hashUrlPath = "/payub/hash";
        }
        // Base address of the gateway; startPayment appends "/_payment" to it as the form target.
        baseUrl = getResources().getString(StringRes.base_url);
        Intent intent = getIntent();
        email = intent.getStringExtra("EMAIL_ID");
        phone = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        productInfo = intent.getStringExtra("PRODUCT_INFO");
        // Defaults to 1 when the launching Intent has no ITEM_COUNT.
        itemCount = intent.getIntExtra("ITEM_COUNT", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");

        currencySymbol = session.getOrganisationCurrencyCode();
        // Falls back to the resource symbol only when the organisation currency code is empty.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(StringRes.currency_symbol);
        }
        DecimalFormat myFormatter = new DecimalFormat("#.00");
        // A missing TOTAL_PAYABLE_AMOUNT falls back to 0.0, which formats as ".00".
        formattedAmount = myFormatter.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));

        paymentParams = new HashMap<>();
        paymentParams.put("key", merchantKey);
        paymentParams.put("txnid", orderId);
        paymentParams.put("amount", formattedAmount);
        // Only the first space-separated word is sent, so "first last" becomes "first".
        paymentParams.put("firstname", customerName.split(" ")[0]);
        paymentParams.put("email", email);
        paymentParams.put("phone", phone);
        // The same four udf values are rebuilt in requestHash: user id, order id again,
        // organisation id and the constant "WAP".
        paymentParams.put("udf1", application.getUserId());
        paymentParams.put("udf2", orderId);
        paymentParams.put("udf3", application.getOrgId());
        paymentParams.put("udf4", "WAP");
        if (isPayUMoney) {
            paymentParams.put("service_provider", "payu_paisa");
            // Return URLs are built on the API base URL, and their paths differ by mode; only the
            // non-payumoney success path has the "mobile" segment.
            paymentParams.put("surl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payum/checkout/final");
            paymentParams.put("furl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payum/checkout/failure");
            paymentParams.put("curl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payum/checkout/cancel");
        } else {
            paymentParams.put("surl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payub/mobile/checkout/final");
            paymentParams.put("furl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payub/checkout/failure");
            paymentParams.put("curl", AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "payub/checkout/cancel");
        }
        // Truncated to 100 characters before both the form and the hash request read it, so both
        // send the same text.
        if (productInfo.length() > 100) {
            productInfo = productInfo.substring(0, 100);
        }
        paymentParams.put("productinfo", productInfo);
        // Started last, because the task reads the fields set above.
        new FetchHashTask().execute();
    }

    private void startPayment() {
        final String url = baseUrl.concat("/_payment");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent://") || url.startsWith("upi://")) {
                    openUpiApp(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismisses any dialog still showing when a page finishes and clears the field, so
                // a later FetchHashTask would create a new one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

        });

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // No caching, plus cleared history and cache, so each checkout page is fetched fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Remote debugging of page content is turned on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Exposes the bridge to page script under the name "PayUMoney"; the page calls success,
        // cancel or failure on it.
        webView.addJavascriptInterface(new PaymentJsBridge(), "PayUMoney");
        Map<String, String> params = new HashMap<>();
        params.put("key", merchantKey);
        params.put("hash", paymentHash);

        // Each value is copied from paymentParams, and null or whitespace-only values become "".
        // Without this, String.valueOf in loadPaymentForm would post the text "null".
        params.put("txnid", isBlank((String) paymentParams.get("txnid")) ? "" : (String) paymentParams.get("txnid"));

        // service_provider is posted only in payumoney mode. key and hash are copied without the
        // blank check.
        if (isPayUMoney) {
            params.put("service_provider", "payu_paisa");
        }
        params.put("amount", isBlank((String) paymentParams.get("amount")) ? "" : (String) paymentParams.get("amount"));
        params.put("firstname", isBlank((String) paymentParams.get("firstname")) ? "" : (String) paymentParams.get("firstname"));
        params.put("email", isBlank((String) paymentParams.get("email")) ? "" : (String) paymentParams.get("email"));
        params.put("phone", isBlank((String) paymentParams.get("phone")) ? "" : (String) paymentParams.get("phone"));
        params.put("productinfo", isBlank((String) paymentParams.get("productinfo")) ? "" : (String) paymentParams.get("productinfo"));
        params.put("surl", isBlank((String) paymentParams.get("surl")) ? "" : (String) paymentParams.get("surl"));
        params.put("furl", isBlank((String) paymentParams.get("furl")) ? "" : (String) paymentParams.get("furl"));
        params.put("curl", isBlank((String) paymentParams.get("curl")) ? "" : (String) paymentParams.get("curl"));
        params.put("udf1", isBlank((String) paymentParams.get("udf1")) ? "" : (String) paymentParams.get("udf1"));
        params.put("udf2", isBlank((String) paymentParams.get("udf2")) ? "" : (String) paymentParams.get("udf2"));
        params.put("udf3", isBlank((String) paymentParams.get("udf3")) ? "" : (String) paymentParams.get("udf3"));
        params.put("udf4", isBlank((String) paymentParams.get("udf4")) ? "" : (String) paymentParams.get("udf4"));

        loadPaymentForm(webView, url, params.entrySet());
    }

    /**
     * True for null, "" and whitespace-only strings such as "  ".
     */
    public boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }

    // Hands a UPI payment link to a known UPI app, or to any app that handles it
    public void openUpiApp(String url) {
        // If the link contains one of these package names, the Intent is pinned to that app;
        // otherwise the system may offer any app that handles it.
        String intentPackageName = "";

        if (url.contains("in.org.npci.upiapp")) {
            intentPackageName = "in.org.npci.upiapp";
        } else if (url.contains("com.google.android.apps.nbu.paisa.user")) {
            intentPackageName = "com.google.android.apps.nbu.paisa.user";
        } else if (url.contains("com.phonepe.app")) {
            intentPackageName = "com.phonepe.app";
        } else if (url.contains("net.one97.paytm")) {
            intentPackageName = "net.one97.paytm";
        }

        try {
            if (url.startsWith("intent://")) {
                url = "upi://pay" + url.substring(url.indexOf("?"), url.indexOf("&/"));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            if (!intentPackageName.isEmpty()) {
                intent.setPackage(intentPackageName);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Coudln't open", Toast.LENGTH_SHORT).show();
        }
    }

    // Loads an HTML form that posts the given parameters to the url as soon as it is shown
    public void loadPaymentForm(WebView webView, String url, Collection<Map.Entry<String, String>> postParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        // The onload handler submits the form immediately, so the user sees the redirect text only
        // briefly.
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));

        for (Map.Entry<String, String> param : postParams) {
            // Names and values are HTML-escaped so quotes cannot break the value attribute;
            // String.valueOf turns a null into the text "null".
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />",
                    TextUtils.htmlEncode(String.valueOf(param.getKey())),
                    TextUtils.htmlEncode(String.valueOf(param.getValue()))));
        }
        sb.append("</form>Redirecting to payment gateway...</body></html>");
        String data = sb.toString();
        // loadData decodes percent escapes, so '%' and '#' are escaped to keep them as literal
        // characters. '%' is replaced first so the "%23" added for '#' is not escaped again.
        webView.loadData(data.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
    }

    /**
     * The page script calls these methods on a WebView background thread, not the UI thread. Only
     * success passes data on.
     */
    public class PaymentJsBridge {
        @JavascriptInterface
        public void success() {
            // Clears the stored utm_params once payment succeeds.
            session.putPrefString("utm_params", "");
            String message = application.getLocalizedString(StringRes.payment_success_msg, "payment_success_msg", currencySymbol, formattedAmount);
            Intent intent = new Intent(PayuActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", orderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", promoCode);
            intent.putExtra("PROMO_CODE_ID", promoCodeId);
            // The discount, total and ITEMS are re-read from the launching Intent rather than from
            // fields. SUB_TOTAL is the currency symbol joined directly to formattedAmount, such as
            // symbol + "499.50".
            intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0));
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
            intent.putExtra("SUB_TOTAL", currencySymbol + "" + formattedAmount);
            intent.putExtra("EMAIL_ID", email);
            intent.putExtra("NAME", customerName);
            intent.putExtra("PHONE_NUMBER", phone);
            // Always "payumoney", whichever mode isPayUMoney selected.
            intent.putExtra("PAYMENT_GATEWAY", "payumoney");
            intent.putExtra("ITEM_COUNT", itemCount);
            intent.putExtra("ITEM_IDS", itemIds);
            intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
            startActivity(intent);
            // Finishing here removes the checkout page from the back stack once the result screen
            // opens.
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            // Closes without passing any result back.
            finish();
        }

        @JavascriptInterface
        public void failure() {
            // Same as cancel: the screen closes with no result.
            finish();
        }
    }

    /**
     * Shows a blocking spinner, requests the hash off the UI thread, then either starts the
     * payment or shows an error and finishes.
     */
    private class FetchHashTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Reuses an existing dialog. It cannot be cancelled by back or an outside touch, so
            // the user waits for the request.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(application.getLocalizedString(StringRes.initiating_payment, "initiating_payment"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestHash(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleHashResult(result);
        }

        /**
         * Returns the strings "true" or "false". The fields match paymentParams, minus the return
         * URLs and service_provider.
         */
        protected String requestHash(Void... arg0) {
            String result = "false";
            // Starts with AppUtils.defaultResponseCode, so when the request throws, the status
            // check below still has a response to read.
            ApiResponse res = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> pairs = new HashMap<>();
            pairs.put("key", merchantKey);
            pairs.put("txnid", orderId);
            pairs.put("amount", formattedAmount);
            pairs.put("firstname", customerName.split(" ")[0]);
            pairs.put("email", email);
            pairs.put("phone", phone);
            pairs.put("udf1", application.getUserId());
            pairs.put("udf2", orderId);
            pairs.put("udf3", application.getOrgId());
            pairs.put("udf4", "WAP");
            pairs.put("productinfo", productInfo);
            try {
                res = ApiClient.postForm(hashUrlPath, pairs);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only status 200 counts as success, and the body is stored as the hash exactly as
            // returned.
            if (res.getStatusCode() == 200) {
                result = "true";
                paymentHash = res.getBody();
            }
            return result;
        }

        protected void handleHashResult(String result) {
            // Runs on the UI thread via onPostExecute, so dismissing the dialog and touching the
            // WebView are allowed here.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On any result other than "true", a localized error toast is shown and the activity
            // finishes without loading the form.
            if (result.equals("true")) {
                startPayment();
            } else {
                Toast.makeText(PayuActivity.this, application.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
