/*
 * Checks the charge API that other apps call. A ChargeRequestInternal is built from a Bundle or a
 * Uri, and setupRequest copies its fields into a GatewayRequest. A ChargeResponseInternal builds
 * the answer, either as a Bundle or as query parameters on the return URL. Two tests reach private
 * fields by reflection: the Uri test reads ChargeRequest's _extraParams, and the approved-answer
 * test sets GatewayTask's _gatewayResponse. Renaming either field breaks these tests.
 */
package com.welrinix.ifterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Bundle;

import com.welrinix.chargeapi.ChargeResponse;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Charges another app asks for, from a Bundle or a Uri, and the answers it gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeApiTest {

    @Test
    public void aBundleRequestFillsTheSale() {
        Bundle bundle = new Bundle();
        bundle.putString("returnAppName", "Shop");
        bundle.putString("amount", "12.50");
        bundle.putString("firstName", "Ann");
        bundle.putString("email", "ann@lee.example");
        bundle.putString("currency", "USD");
        Bundle extras = new Bundle();
        extras.putString("order", "42");
        bundle.putBundle("extraParams", extras);
        ChargeRequestInternal charge = new ChargeRequestInternal(bundle);
        assertEquals("Shop", charge.getReturnAppName());
        // The bundle has no amountFixed key, so the amount stays editable.
        assertFalse(charge.isAmountFixed());

        GatewayRequest request = new GatewayRequest();
        charge.setupRequest(request, Money.USD);
        // The text 12.50 becomes a USD subtotal that formats as $12.50.
        assertEquals("$12.50", request.getSubtotalAmount().formattedAmountPretty());
        assertEquals("Ann", request.getFirstName());
        assertEquals("ann@lee.example", request.getEmail());
    }

    @Test
    public void aUriRequestKeepsUnknownKeysAsExtras() throws Exception {
        // The returnURL is percent-encoded in the query and comes back decoded; amountFixed=1
        // counts as fixed.
        ChargeRequestInternal charge = new ChargeRequestInternal(Uri.parse(
                "shop://charge?returnURL=https%3A%2F%2Fshop.example%2Fdone&amount=5.00&amountFixed=1&zip=62701&order=42&table=7"));
        assertEquals("https://shop.example/done", charge.getReturnURL());
        assertTrue(charge.isAmountFixed());
        java.lang.reflect.Field field = com.welrinix.chargeapi.ChargeRequest.class.getDeclaredField("_extraParams");
        field.setAccessible(true);
        Bundle extras = (Bundle) field.get(charge);
        // Keys the request understands, such as amount and returnURL, are used up; unknown ones
        // such as order and table are kept as extras.
        assertEquals("42", extras.getString("order"));
        assertEquals("7", extras.getString("table"));
        assertFalse(extras.containsKey("amount"));
        assertFalse(extras.containsKey("returnURL"));
        GatewayRequest request = new GatewayRequest();
        charge.setupRequest(request, Money.USD);
        // zip is a known key, so it lands on the GatewayRequest instead of among the extras.
        assertEquals("62701", request.getZip());
    }

    @Test
    public void aBadFieldOrAPlainHttpReturnIsRejected() {
        // Each of three queries must make the constructor throw IllegalArgumentException: an
        // amount with one decimal place, a plain http return URL and a taxRate of 100. fail sits
        // inside the try, but it throws AssertionError, which the catch does not take.
        for (String uri : new String[] { "shop://charge?amount=5.5", "shop://charge?returnURL=http%3A%2F%2Fshop.example%2F", "shop://charge?taxRate=100" }) {
            try {
                new ChargeRequestInternal(Uri.parse(uri));
                fail(uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        // An unsupported currency gets past parsing and is refused only by setupRequest, which is
        // given the terminal's currency, here USD.
        ChargeRequestInternal euros = new ChargeRequestInternal(Uri.parse("shop://charge?currency=EUR"));
        try {
            euros.setupRequest(new GatewayRequest(), Money.USD);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Currency EUR is not supported.", expected.getMessage());
        }
    }

    @Test
    public void theAnswerCarriesTheOutcomeAsABundleOrOnTheReturnUrl() {
        ChargeResponseInternal declined = new ChargeResponseInternal(ChargeResponse.Code.DECLINED);
        // The response code goes out in lowercase under ifcc_responseType.
        assertEquals("declined", declined.toBundle().getString("ifcc_responseType"));
        ChargeResponseInternal error = new ChargeResponseInternal(ChargeResponse.Code.ERROR);
        error.setErrorMessage("No network");
        Bundle extras = new Bundle();
        extras.putString("order", "42");
        // toUri adds both the outcome keys and the caller's extras to the return URL's query, so
        // order=42 comes back alongside the error.
        Uri uri = error.toUri("https://shop.example/done", extras);
        assertEquals("error", uri.getQueryParameter("ifcc_responseType"));
        assertEquals("No network", uri.getQueryParameter("ifcc_errorMessage"));
        assertEquals("42", uri.getQueryParameter("order"));
        // A cancelled answer carries no amount at all, rather than a zero.
        assertNull(new ChargeResponseInternal(ChargeResponse.Code.CANCELLED).toBundle().getString("ifcc_amount"));
    }

    @Test
    public void anApprovedTaskAnswersWithItsAmountsAndRedactedCard() throws Exception {
        GatewayRequest request = new GatewayRequest();
        request.setCardNumber("4111111111111111");
        request.setSubtotalAmount(new Money("1000", Money.USD));
        // The subtotal is 1000 with a tax rate of 8.25. The expected amounts below are read back
        // from this same request, so the test checks what is copied into the answer, not the tax
        // arithmetic.
        request.setTaxRate(new BigDecimal("8.25"));
        GatewayTask task = new GatewayTask(GatewayMetadata.getTestGateway("nmi"), request, null);
        java.lang.reflect.Field response = GatewayTask.class.getDeclaredField("_gatewayResponse");
        response.setAccessible(true);
        // A parsed approved reply is placed straight into the task by reflection, so no request is
        // ever sent; the answer takes its transaction ID N9 from it.
        response.set(task, new NMIResponse("response=1&transactionid=N9"));
        Bundle bundle = new ChargeResponseInternal(task).toBundle();
        assertEquals("approved", bundle.getString("ifcc_responseType"));
        assertEquals("N9", bundle.getString("ifcc_transactionId"));
        // Only the last four digits stay; the other twelve become X.
        assertEquals("XXXXXXXXXXXX1111", bundle.getString("ifcc_redactedCardNumber"));
        assertEquals("USD", bundle.getString("ifcc_currency"));
        assertEquals(request.getTotalAmount().formattedAmountBare(), bundle.getString("ifcc_amount"));
        assertEquals(request.getTaxAmount().formattedAmountBare(), bundle.getString("ifcc_taxAmount"));
    }
}
