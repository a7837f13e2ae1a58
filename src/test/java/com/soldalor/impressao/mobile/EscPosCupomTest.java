package com.soldalor.impressao.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EscPosCupomTest {

    private static String texto(String json, int cols) throws Exception {
        return new String(EscPosCupom.gerar(new JSONObject(json), cols), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void comandaComESemPrecos() throws Exception {
        String pedido = "{\"numero\":\"12\",\"tipo\":\"delivery\",\"nome_cliente\":\"Ana\",\"endereco_entrega\":\"Rua A, 1\","
            + "\"total\":41.5,\"itens\":[{\"quantidade\":\"0.5\",\"nome_produto\":\"Açaí\",\"subtotal\":21.5,"
            + "\"sabores\":[{\"nome\":\"Morango\"},\"Banana\"],\"adicionais\":\"[{\\\"nome\\\":\\\"Granola\\\",\\\"preco\\\":2}]\"},"
            + "{\"quantidade\":2,\"nome_produto\":\"Suco\",\"subtotal\":20}]";
        String sem = texto(pedido + "}", 48);
        assertTrue(sem.startsWith("\u001b@\u001ba\u0001\u001bE\u0001\u001d!\u0011#12\n"));
        assertTrue(sem.contains("Delivery - Ana\n"));
        assertTrue(sem.contains("Rua A, 1\n"));
        assertTrue(sem.contains("0,500 kg Acai\n"));
        assertTrue(sem.contains("2x Suco\n"));
        assertTrue(sem.contains("Sabor: Morango, Banana\n"));
        assertTrue(sem.contains("+ Granola\n"));
        assertFalse(sem.contains("TOTAL"));
        assertTrue(sem.endsWith("\u001bd\u0004\u001bd\u0005\u001dVB\u0000"));

        String com = texto(pedido + ",\"comanda_imprimir_precos\":\"1\"}", 48);
        assertTrue(com.contains("+ Granola (R$ 2,00)\n"));
        assertTrue(com.contains("Valor: R$ 21,50\n"));
        assertTrue(com.contains("TOTAL R$ 41,50\n"));
    }

    @Test
    public void danfeNfceEmHomologacaoComQrEChave() throws Exception {
        String chave = "35260112345678000199650010000000011000000011";
        String danfe = texto("{\"documento_tipo\":\"nfce\",\"emitente_nome\":\"Bar\",\"ambiente\":2,\"total\":10,"
            + "\"chave\":\"" + chave + "\",\"qr_code\":\"https://qr/?p=1\"}", 32);
        assertTrue(danfe.contains("HOMOLOGACAO - SEM VALOR FISCAL\n"));
        assertTrue(danfe.contains("TOTAL                   R$ 10,00\n"));
        assertTrue(danfe.contains("Consumidor nao identificado\n"));
        assertTrue(danfe.contains("\n3526 0112 3456 7800 0199 6500 10\n00 0000 0110 0000 0011\n"));
        assertTrue(danfe.contains("\u001d(k\u0003\u00001C\u0004"));
        assertTrue(danfe.contains("\u001d(k\u0012\u00001P0https://qr/?p=1\u001d(k\u0003\u00001Q0"));
        assertFalse(texto("{\"documento_tipo\":\"nfce\",\"ambiente\":1}", 48).contains("HOMOLOGACAO"));
    }

    @Test
    public void documentoPdv() throws Exception {
        String doc = texto("{\"documento_tipo\":\"caixa_fechamento\",\"restaurante_nome\":\"Bar\",\"id\":\"9\","
            + "\"operador_nome\":\"Rui\",\"valor\":150,\"forma_pagamento\":\"cartao_debito\"}", 48);
        assertTrue(doc.contains("RELATORIO X / FECHAMENTO\n"));
        assertTrue(doc.contains("Ref: 9\nOperador: Rui\n"));
        assertTrue(doc.contains("TOTAL" + " ".repeat(34) + "R$ 150,00\n"));
        assertTrue(doc.contains("Pagamento" + " ".repeat(26) + "Cartao Debito\n"));
    }

    @Test
    public void tiposDeDocumentoEDanfeNaFila() throws Exception {
        assertTrue(EscPosCupom.isNfce(new JSONObject("{\"id\":\"N12\"}")));
        assertTrue(EscPosCupom.isNfce(new JSONObject("{\"nfce_id\":3}")));
        assertFalse(EscPosCupom.isNfce(new JSONObject("{\"id\":\"12n\"}")));
        assertTrue(EscPosCupom.isComprovante(new JSONObject("{\"id\":\"c4\"}")));
        assertFalse(EscPosCupom.isComprovante(new JSONObject("{\"id\":\"4\"}")));

        JSONArray fila = new JSONArray("[{\"documento_tipo\":\"nfce\",\"pedido_id\":8}]");
        assertTrue(EscPosCupom.comprovanteTemDanfe(new JSONObject("{\"id\":\"c1\",\"pedido_ids\":[7,8]}"), fila));
        assertTrue(EscPosCupom.comprovanteTemDanfe(new JSONObject("{\"id\":\"c1\",\"nfce_docs\":[{}]}"), null));
        assertFalse(EscPosCupom.comprovanteTemDanfe(new JSONObject("{\"id\":\"c1\",\"pedido_id\":7}"), fila));
        assertFalse(EscPosCupom.comprovanteTemDanfe(new JSONObject("{\"id\":\"1\",\"pedido_id\":8}"), fila));
        assertArrayEquals(new byte[0], EscPosCupom.gerar(null, 48));
    }
}
