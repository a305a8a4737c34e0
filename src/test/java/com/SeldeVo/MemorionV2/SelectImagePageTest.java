package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectImagePageTest {
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void picksAnImageFromTheWebForACardField() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, CardEditPageTest.addCardIntent(launcher)).setup().get();
        EditText field1 = page.findViewById(R.id.field1_edit);
        field1.requestFocus();
        shadowOf(page).setCurrentFocus(field1);

        // Media, Web: the field to add to is asked for, then the image page opens on request 201
        CardEditPageTest.tap(page, R.id.add_media_button);
        CardEditPageTest.tap(page, R.id.web_search_button);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(_SelectImagePage.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(201, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("canMultiSel", false));

        ActivityController<_SelectImagePage> select = Robolectric.buildActivity(_SelectImagePage.class, started.intent).setup();
        _SelectImagePage selectPage = select.get();
        shadowOf(Looper.getMainLooper()).idle();
        // nothing to search for, nothing chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        selectPage.findViewById(R.id.search_button).performClick();
        assertEquals("Enter a text to search for.", toast());
        selectPage.findViewById(R.id.ok_button).performClick();
        assertEquals("Select an image.", toast());

        // its result: the link goes into the field and the image into the cache
        // a mounted storage and a network with internet access (the server below stands in for the web)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.createContext("/cat.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png";
            shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("target", link));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(link, field1.getText().toString());
            File cached = new File(Settings.mSdPath + "/Cache/" + FileIo.getHashFromString(link.toLowerCase()) + ".png");
            for (int i = 0; i < 100 && cached.length() == 0; i++) Thread.sleep(50);
            assertEquals(png.size(), cached.length());
        } finally {
            server.stop(0);
        }
    }
}
