package com.soldalor.impressao.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Inicia o app como o Android: o WebView do aparelho é a parte do dispositivo. */
    static ActivityController<MainActivity> iniciarApp() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Envia a mensagem que a página envia pela ponte e espera a resposta; o que sai na impressora vai para impresso. */
    static JSONObject chamar(MainActivity app, String metodo, String opcoes, InputStream impressora,
                             ByteArrayOutputStream impresso) throws Exception {
        WebView webView = app.getBridge().getWebView();
        MessageHandler ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = String.valueOf(System.nanoTime());
        ponte.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"MonitorBg\","
            + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        for (int i = 0; i < 1000; i++) {
            while (impressora != null && impressora.available() > 0) impresso.write(impressora.read());
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sem resposta de " + metodo);
    }

    @Test
    public void iniciaComPonteEPluginEPedePermissoes() {
        MainActivity app = iniciarApp().get();
        assertNotNull(app.getBridge());
        assertNotNull(app.getBridge().getPlugin("MonitorBg"));
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        assertEquals(4421, pedido.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS}, pedido.requestedPermissions);
    }

    @Test
    public void mantemWebViewAtivoEmSegundoPlano() {
        ActivityController<MainActivity> controle = iniciarApp();
        ShadowWebView webView = shadowOf(controle.get().getBridge().getWebView());
        ReflectionHelpers.setField(webView, "onResumeCalled", false);
        controle.pause().stop();
        assertTrue(webView.wasOnResumeCalled());
    }
}
