package com.soldalor.impressao.mobile;

import static com.soldalor.impressao.mobile.MainActivityTest.chamar;
import static com.soldalor.impressao.mobile.MainActivityTest.iniciarApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorBgPluginTest {

    private static final String FILA = "[{\"id\":7,\"numero\":\"7\",\"tipo\":\"balcao\",\"itens\":[{\"quantidade\":2,\"nome_produto\":\"Pastel\"}]},"
        + "{\"id\":\"c3\",\"documento_tipo\":\"comprovante\",\"pedido_id\":7,\"total\":20},"
        + "{\"id\":\"n5\",\"documento_tipo\":\"nfce\",\"pedido_id\":7,\"total\":20,\"chave\":\"3526\"}]";

    private Application application;
    private MainActivity app;
    private BluetoothAdapter adaptador;
    private InputStream impressora;

    @Before
    public void iniciar() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app = iniciarApp().get();
        adaptador = application.getSystemService(BluetoothManager.class).getAdapter();
        impressora = shadowOf(adaptador.getRemoteDevice("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    @Test
    public void imprimeFilaEmOrdemSemComprovanteComDanfe() throws Exception {
        ByteArrayOutputStream impresso = new ByteArrayOutputStream();
        JSONObject r = chamar(app, "imprimir",
            "{\"impressora\":\"00:11:22:33:44:55\",\"colunas\":32,\"fila\":" + FILA + "}", impressora, impresso);
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals("[7,\"n5\"]", r.getJSONObject("data").getJSONArray("impressos").toString());
        assertEquals("[\"c3\"]", r.getJSONObject("data").getJSONArray("ignorados").toString());
        JSONArray fila = new JSONArray(FILA);
        ByteArrayOutputStream esperado = new ByteArrayOutputStream();
        esperado.write(EscPosCupom.gerar(fila.getJSONObject(0), 32));
        esperado.write(EscPosCupom.gerar(fila.getJSONObject(2), 32));
        assertArrayEquals(esperado.toByteArray(), impresso.toByteArray());
        assertEquals(0x1B, impresso.toByteArray()[0]);
        assertEquals('@', impresso.toByteArray()[1]);
    }

    @Test
    public void recusaImprimirSemEndereco() throws Exception {
        ByteArrayOutputStream impresso = new ByteArrayOutputStream();
        JSONObject r = chamar(app, "imprimir", "{\"colunas\":48,\"fila\":" + FILA + "}", impressora, impresso);
        assertFalse(r.getBoolean("success"));
        assertEquals("Endereço da impressora inválido", r.getJSONObject("error").getString("message"));
        assertEquals(0, impresso.size());
    }

    @Test
    public void listaImpressorasPareadas() throws Exception {
        BluetoothDevice a = adaptador.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice b = adaptador.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(a).setName("Cozinha");
        shadowOf(b).setName("Caixa");
        shadowOf(adaptador).setBondedDevices(Set.of(a, b));
        JSONArray lista = chamar(app, "impressoras", "{}", null, null).getJSONObject("data").getJSONArray("impressoras");
        assertEquals(2, lista.length());
        for (int i = 0; i < 2; i++) {
            JSONObject imp = lista.getJSONObject(i);
            assertEquals(imp.getString("endereco").startsWith("00") ? "Cozinha" : "Caixa", imp.getString("nome"));
        }
    }

    @Test
    public void iniciaEParaMonitorEmPrimeiroPlano() throws Exception {
        assertTrue(chamar(app, "iniciar", "{}", null, null).getBoolean("success"));
        Intent iniciado = shadowOf(application).getNextStartedService();
        assertEquals(MonitorBgService.class.getName(), iniciado.getComponent().getClassName());
        MonitorBgService servico = Robolectric.buildService(MonitorBgService.class, iniciado).create().get();
        assertEquals(android.app.Service.START_STICKY, servico.onStartCommand(iniciado, 0, 1));
        assertEquals("Monitor de impressão ativo",
            shadowOf(servico).getLastForegroundNotification().extras.getString("android.title"));

        assertTrue(chamar(app, "parar", "{}", null, null).getBoolean("success"));
        assertEquals(MonitorBgService.class.getName(),
            shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }
}
