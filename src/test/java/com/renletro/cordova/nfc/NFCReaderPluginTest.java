/*
 * Checks the NFCReader plugin. After init, a card read arrives as a second, kept-open result on
 * the same init call, and the register-code and identity actions answer directly. A card is placed
 * with SRnfcCardReader.putCard, and a TECH_DISCOVERED intent sent through the host's controller
 * triggers the read; the @After hook takes the card away so tests don't share one. card builds a
 * fixed identity card with a chosen validity period, and RwCardPluginTest reuses it.
 */
package com.renletro.cordova.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.renletro.app.Host;
import com.renletro.icardreader.model.IdentityCardZ;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sunrise.nfc.SRnfcCardReader;

@RunWith(RobolectricTestRunner.class)
public class NFCReaderPluginTest {

    /**
     * Only the period varies: "20200101-20400101" is expected to split at the dash into
     * effecteddate 20200101 and expireddate 20400101, and a period with no dash is expected to
     * fail.
     */
    public static IdentityCardZ card(String period) {
        IdentityCardZ card = new IdentityCardZ();
        card.name = "张三";
        card.sex = "男";
        card.ethnicity = "汉";
        card.birth = "19900101";
        card.address = "某市某路1号";
        card.cardNo = "110101199001011234";
        card.authority = "某市公安局";
        card.period = period;
        card.avatar = new byte[]{1, 2, 3};
        return card;
    }

    /**
     * init must come first and must keep its callback, since the read's result is delivered on
     * that same call; await(2) waits for it, and the tests read it as results.get(1).
     */
    private Host.Call initAndRead(Host host, IdentityCardZ card) throws Exception {
        Host.Call init = host.call("NFCReader", "init", "[]");
        assertTrue(init.await(1).getKeepCallback());
        SRnfcCardReader.putCard(card);
        host.controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        init.await(2);
        return init;
    }

    @After
    public void takeCardAway() {
        SRnfcCardReader.putCard(null);
    }

    @Test
    public void aCardReadReachesTheInitCallback() throws Exception {
        Host.Call init = initAndRead(new Host(), card("20200101-20400101"));
        // The JSON keys differ from the card's field names: ethnicity becomes nation, birth born,
        // cardNo cardno and authority issuedat.
        PluginResult r = init.results.get(1);
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        assertTrue(r.getKeepCallback());
        JSONObject json = new JSONObject(r.getStrMessage());
        assertEquals("张三", json.getString("name"));
        assertEquals("男", json.getString("sex"));
        assertEquals("汉", json.getString("nation"));
        assertEquals("19900101", json.getString("born"));
        assertEquals("110101199001011234", json.getString("cardno"));
        assertEquals("某市公安局", json.getString("issuedat"));
        assertEquals("20200101", json.getString("effecteddate"));
        assertEquals("20400101", json.getString("expireddate"));
        // The avatar bytes 1, 2, 3 encode in Base64 as AQID.
        assertEquals("AQID", json.getString("picture"));
    }

    @Test
    public void aPeriodWithoutDashGivesAnError() throws Exception {
        Host.Call init = initAndRead(new Host(), card("长期"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), init.results.get(1).getStatus());
    }

    @Test
    public void registerCodeAndIdentity() throws Exception {
        Host host = new Host();
        // Only the form is checked: eight uppercase hexadecimal digits for device id dev-1.
        assertTrue(host.call("NFCReader", "getRegisterCode", "[\"dev-1\"]").await(1).getStrMessage().matches("[0-9A-F]{8}"));
        assertEquals("0", host.call("NFCReader", "setIdentity", "[\"0\"]").await(1).getStrMessage());
        // A null identity is expected to give -1, where "0" gave 0.
        assertEquals("-1", host.call("NFCReader", "setIdentity", "[null]").await(1).getStrMessage());

        // a card read before "init" has nowhere to go and is dropped
        SRnfcCardReader.putCard(card("20200101-20400101"));
        host.controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        // The condition never holds, so the host just runs for the full 100; the test only
        // requires that handling the intent with no init call raises nothing.
        Host.idleUntil(() -> false, 100);
    }
}
