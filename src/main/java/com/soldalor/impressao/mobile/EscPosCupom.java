/*
 * Builds ESC/POS byte payloads for thermal printing from an order or document JSON object. `gerar`
 * chooses one of three layouts: an NFC-e DANFE, a PDV document, or a kitchen ticket. Each layout
 * creates its own `Encoder`, chains formatting commands and text lines into the encoder's buffer,
 * and ends with line feeds and a paper cut. `isNfce`, `isComprovante` and `comprovanteTemDanfe`
 * are public checks that callers can run on the same JSON before printing. All printed text is
 * reduced to plain ASCII, and the line width is either 32 or 48 columns.
 */
package com.soldalor.impressao.mobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monta o payload ESC/POS no Android.
 * Formato: ESC @ ... texto ... GS V 66.
 */
final class EscPosCupom {

    private static final int ESC = 0x1B;
    private static final int GS  = 0x1D;

    private EscPosCupom() {}

    /**
     * NFC-e detection runs first, so an NFC-e is printed as a DANFE whatever its `documento_tipo`
     * is. Any other non-empty type except `pedido` and `pedido_grupo` goes to the generic document
     * layout. An empty type falls through to the kitchen ticket.
     */
    static byte[] gerar(JSONObject pedido, int cols) {
        if (pedido == null) return new byte[0];
        String docTipo = pedido.optString("documento_tipo", "");
        if (isNfce(pedido)) return gerarNfce(pedido, cols);
        if (!docTipo.isEmpty() && !"pedido".equals(docTipo) && !"pedido_grupo".equals(docTipo)) {
            return gerarDocumento(pedido, cols);
        }
        return gerarPedido(pedido, cols);
    }

    static boolean isNfce(JSONObject pedido) {
        if (pedido == null) return false;
        String doc = pedido.optString("documento_tipo", "");
        if ("nfce".equals(doc) || pedido.optInt("nfce_id", 0) > 0) return true;
        // `matches` must cover the whole string, so "N42" passes but "n42a" and "xn42" do not.
        return pedido.optString("id", "").matches("(?i)^n\\d+");
    }

    static boolean isComprovante(JSONObject pedido) {
        if (pedido == null) return false;
        String doc = pedido.optString("documento_tipo", "");
        if ("comprovante".equals(doc) || pedido.optInt("comprovante_id", 0) > 0) return true;
        return pedido.optString("id", "").matches("(?i)^c\\d+");
    }

    /**
     * Returns true only for a comprovante that carries its own non-empty `nfce_docs`, or whose
     * order ids match the `pedido_id` of some NFC-e entry in the given array. A null array only
     * disables the second check.
     */
    static boolean comprovanteTemDanfe(JSONObject ped, JSONArray fila) {
        if (!isComprovante(ped)) return false;
        JSONArray docs = ped.optJSONArray("nfce_docs");
        if (docs != null && docs.length() > 0) return true;
        List<Integer> ids = idsPedido(ped);
        if (ids.isEmpty() || fila == null) return false;
        for (int i = 0; i < fila.length(); i++) {
            JSONObject x = fila.optJSONObject(i);
            if (x != null && isNfce(x) && ids.contains(x.optInt("pedido_id", 0))) return true;
        }
        return false;
    }

    /**
     * Collects order ids from `pedido_id`, then `pedido_ids`, then each `nfce_docs` entry's
     * `pedido_id`. It keeps first-seen order, drops zero, negative and missing values, and skips
     * duplicates. `pedido_ids` is only read when it is an actual JSON array, not a string.
     */
    private static List<Integer> idsPedido(JSONObject ped) {
        List<Integer> ids = new ArrayList<>();
        int pid = ped.optInt("pedido_id", 0);
        if (pid > 0) ids.add(pid);
        Object raw = ped.opt("pedido_ids");
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            for (int i = 0; i < arr.length(); i++) {
                int n = arr.optInt(i, 0);
                if (n > 0 && !ids.contains(n)) ids.add(n);
            }
        }
        JSONArray docs = ped.optJSONArray("nfce_docs");
        if (docs != null) {
            for (int i = 0; i < docs.length(); i++) {
                JSONObject d = docs.optJSONObject(i);
                if (d == null) continue;
                int n = d.optInt("pedido_id", 0);
                if (n > 0 && !ids.contains(n)) ids.add(n);
            }
        }
        return ids;
    }

    // ── Comanda ─────────────────────────────────────────────────────────────

    private static byte[] gerarPedido(JSONObject pedido, int cols) {
        Encoder enc = new Encoder(cols);
        // Prices are enabled by the number 1, the boolean true or the string "1". Any other value,
        // including 2, leaves them off.
        boolean comPrecos = pedido.optInt("comanda_imprimir_precos", 0) == 1
            || pedido.optBoolean("comanda_imprimir_precos", false)
            || "1".equals(pedido.optString("comanda_imprimir_precos", ""));
        String tipo = pedido.optString("tipo", "");
        String tipoLabel = pedido.optString("tipo_label", "");
        String destino = primeiroNaoVazio(tipoLabel,
            "delivery".equals(tipo) ? "Delivery" :
            "balcao".equals(tipo) ? "Balcao" :
            "mesa".equals(tipo) ? "Mesa" : tipo);
        // For mesa, balcao and delivery these branches overwrite the `destino` chosen above, so
        // `tipo_label` only shows for other types. A mesa prints `mesa_label`, else
        // `local_tipo_label`, else "Comanda" or "Mesa" depending on `local_tipo`.
        if ("mesa".equals(tipo)) {
            String fallback = primeiroNaoVazio(pedido.optString("local_tipo_label", ""),
                "comanda".equals(pedido.optString("local_tipo", "")) ? "Comanda" : "Mesa");
            destino = primeiroNaoVazio(pedido.optString("mesa_label", ""), fallback);
        } else if ("balcao".equals(tipo)) {
            destino = "Balcao";
        } else if ("delivery".equals(tipo)) {
            destino = "Delivery";
        }
        String cliente = pedido.optString("nome_cliente", "");
        // The customer name is appended only for non-table orders. For example, "Delivery - Ana",
        // while a table just prints its label.
        String linhaDestino = (cliente.isEmpty() || "mesa".equals(tipo)) ? destino : destino + " - " + cliente;
        String numero = "#" + pedido.optString("numero", "");

        // Size 17 (0x11) is double width and double height. Size 0 must follow before the next
        // line, or every later line would stay enlarged.
        enc.init()
            .align("center").bold(true).size(17).line(numero).size(0).bold(false);
        String grupo = pedido.optString("grupo_nome", "");
        if (!grupo.isEmpty()) {
            enc.bold(true).line(grupo).bold(false);
        }
        enc.line(linhaDestino)
            .line(dataPedido(pedido))
            .align("left");

        if ("delivery".equals(tipo)) {
            enc.sep('-').line(primeiroNaoVazio(pedido.optString("endereco_entrega_fmt", ""),
                pedido.optString("endereco_entrega", "Endereco nao informado")));
        }
        String obs = pedido.optString("observacao", "");
        if (!obs.isEmpty()) {
            enc.sep('-').bold(true).line("Obs:").bold(false).line(obs);
        }
        enc.sep('=');

        JSONArray itens = pedido.optJSONArray("itens");
        if (itens != null) {
            for (int i = 0; i < itens.length(); i++) {
                JSONObject item = itens.optJSONObject(i);
                if (item == null) continue;
                String ads = parseAds(item.opt("adicionais"), comPrecos);
                String sabores = parseSabores(item.opt("sabores"));
                // Size 16 (0x10) doubles only the width, so item names stand out while keeping
                // more characters per row than the order number.
                enc.bold(true).size(16)
                    .line(formatarQtd(item.opt("quantidade")) + " " + item.optString("nome_produto", ""))
                    .size(0).bold(false);
                String tam = item.optString("nome_tamanho", "");
                if (!tam.isEmpty()) enc.line("Tam: " + tam);
                if (!sabores.isEmpty()) enc.line("Sabor: " + sabores);
                if (!ads.isEmpty()) enc.line("+ " + ads);
                String iobs = item.optString("observacao", "");
                if (!iobs.isEmpty()) enc.line("Obs: " + iobs);
                if (comPrecos) {
                    enc.align("right").line("Valor: " + moeda(item.optDouble("subtotal", 0)))
                        .align("left");
                }
            }
        }

        if (comPrecos) {
            // A grouped ticket totals `subtotal_grupo` when the key holds a non-null value.
            // Otherwise it uses `total`, falling back to `subtotal` and then 0.
            double totalVal = (pedido.has("subtotal_grupo") && !pedido.isNull("subtotal_grupo"))
                ? pedido.optDouble("subtotal_grupo", 0)
                : pedido.optDouble("total", pedido.optDouble("subtotal", 0));
            enc.sep('-').bold(true).align("right").line("TOTAL " + moeda(totalVal)).bold(false).align("left");
        }

        // `cut` adds five more feed lines of its own, so nine blank lines pass before the blade.
        enc.feed(4).cut();
        return enc.build();
    }

    // ── NFC-e / DANFE ───────────────────────────────────────────────────────

    private static byte[] gerarNfce(JSONObject pedido, int cols) {
        Encoder enc = new Encoder(cols);
        String nome = primeiroNaoVazio(pedido.optString("emitente_nome", ""),
            pedido.optString("restaurante_nome", "Restaurante"));
        String razao = pedido.optString("emitente_razao", "");
        // A missing `ambiente` defaults to 2. Any code other than 1 prints the homologation label
        // and the no-fiscal-value warning below.
        int ambienteCodigo = pedido.optInt("ambiente", 2);
        String amb = primeiroNaoVazio(pedido.optString("ambiente_label", ""),
            ambienteCodigo == 1 ? "PRODUCAO" : "HOMOLOGACAO");
        boolean contingencia = pedido.optInt("contingencia", 0) == 1 || pedido.optBoolean("contingencia", false);
        String chave = pedido.optString("chave_fmt", "");
        // A preformatted `chave_fmt` wins. Otherwise the raw key is grouped in blocks of four.
        if (chave.isEmpty()) chave = wrapEspaco4(pedido.optString("chave", ""));
        // With no `qr_code`, the QR encodes the bare access key instead.
        String qr = primeiroNaoVazio(pedido.optString("qr_code", ""), pedido.optString("chave", ""));
        String cpf = pedido.optString("cpf_cnpj", "").replaceAll("\\D", "");

        enc.init()
            .align("center").bold(true).size(17).line(nome).size(0).bold(false);
        if (!razao.isEmpty() && !razao.equals(nome)) enc.line(razao);
        String cnpj = pedido.optString("emitente_cnpj", "");
        if (!cnpj.isEmpty()) {
            String ie = pedido.optString("emitente_ie", "");
            enc.line("CNPJ " + cnpj + (ie.isEmpty() ? "" : " IE " + ie));
        }
        String end = pedido.optString("emitente_endereco", "");
        if (!end.isEmpty()) enc.line(end);
        String cid = pedido.optString("emitente_cidade", "");
        if (!cid.isEmpty()) enc.line(cid);

        enc.sep('-').bold(true).line("DANFE NFC-e").bold(false);
        enc.line("Documento Auxiliar da NFC-e");
        enc.line("Ambiente: " + amb);
        if (ambienteCodigo != 1) {
            enc.bold(true).line("HOMOLOGACAO - SEM VALOR FISCAL").bold(false);
        }
        String nro = pedido.optString("nfce_numero", "");
        if (!nro.isEmpty()) {
            String serie = pedido.optString("nfce_serie", "");
            enc.line("NFC-e n. " + nro + (serie.isEmpty() ? "" : " Serie " + serie));
        }
        if (contingencia) {
            enc.bold(true).line("CONTINGENCIA OFFLINE").bold(false);
        }
        enc.sep('=').align("left");

        JSONArray itens = pedido.optJSONArray("itens");
        if (itens != null) {
            for (int i = 0; i < itens.length(); i++) {
                JSONObject item = itens.optJSONObject(i);
                if (item == null) continue;
                enc.line(formatarQtd(item.opt("quantidade")) + " " + item.optString("nome_produto", ""));
                // An empty left side right-aligns the item subtotal on its own row under the item
                // line.
                enc.columns("", moeda(item.optDouble("subtotal", 0)));
            }
        }
        enc.sep('-').bold(true).columns("TOTAL", moeda(pedido.optDouble("total", 0))).bold(false);
        JSONArray pgtos = pedido.optJSONArray("pagamentos_lista");
        // An itemized payment list takes precedence. The single `forma_pagamento` line is printed
        // only when the list is absent or empty.
        if (pgtos != null && pgtos.length() > 0) {
            for (int i = 0; i < pgtos.length(); i++) {
                JSONObject pg = pgtos.optJSONObject(i);
                if (pg == null) continue;
                enc.columns(labelPgto(pg.optString("metodo", "")), moeda(pg.optDouble("valor", 0)));
            }
        } else if (!pedido.optString("forma_pagamento", "").isEmpty()) {
            enc.columns("Pagamento", labelPgto(pedido.optString("forma_pagamento", "")));
        }

        enc.sep('-').align("center");
        if (!cpf.isEmpty()) {
            enc.line("CPF/CNPJ " + cpf);
        } else {
            enc.line("Consumidor nao identificado");
        }
        enc.line("Consulte a chave em")
            .line("www.nfe.fazenda.gov.br/portal");
        // The key is split by the encoder's normalized width, not by the `cols` argument, so a
        // value like 40 still wraps at 48.
        for (String ln : wrapChave(chave, enc.cols)) enc.line(ln);
        String prot = pedido.optString("protocolo", "");
        if (!prot.isEmpty()) enc.line("Prot. " + prot);
        if (!qr.isEmpty()) {
            // Narrow 32-column paper gets module size 4 and wide paper gets 5, so the QR code fits
            // the printable width.
            enc.feed(1).qr(qr, enc.cols <= 32 ? 4 : 5);
        }
        String pedNro = pedido.optString("pedido_numero", "");
        if (!pedNro.isEmpty()) enc.line("Pedido #" + pedNro);
        enc.line("SoldaLor NFC-e").feed(4).cut();
        return enc.build();
    }

    // ── Documentos PDV (comprovante / abertura / fechamento) ────────────────

    private static byte[] gerarDocumento(JSONObject pedido, int cols) {
        Encoder enc = new Encoder(cols);
        String docTipo = pedido.optString("documento_tipo", "");
        String titulo;
        if ("comprovante".equals(docTipo)) titulo = "COMPROVANTE";
        else if ("caixa_abertura".equals(docTipo)) titulo = "ABERTURA DE CAIXA";
        else if ("caixa_fechamento".equals(docTipo)) titulo = "RELATORIO X / FECHAMENTO";
        else titulo = "DOCUMENTO";

        // Bold stays on through the title line. The size is reset before the title, so only the
        // restaurant name is enlarged.
        enc.init()
            .align("center").bold(true).size(17)
            .line(primeiroNaoVazio(pedido.optString("restaurante_nome", ""), "Restaurante"))
            .size(0);
        enc.line(titulo).bold(false).sep('=').align("left");
        // The reference is `numero`, else `numero_comprovante`, else `id`, else empty.
        enc.line("Ref: " + primeiroNaoVazio(pedido.optString("numero", ""),
            pedido.optString("numero_comprovante", pedido.optString("id", ""))));
        String op = pedido.optString("operador_nome", "");
        if (!op.isEmpty()) enc.line("Operador: " + op);
        String cli = pedido.optString("nome_cliente", "");
        if (!cli.isEmpty()) enc.line("Cliente: " + cli);
        enc.sep('-').bold(true)
            .columns("TOTAL", moeda(pedido.optDouble("total", pedido.optDouble("valor", 0))))
            .bold(false);
        String pg = pedido.optString("forma_pagamento", "");
        if (!pg.isEmpty()) enc.columns("Pagamento", labelPgto(pg));
        enc.sep('=').align("center").line("SoldaLor Mobile").feed(4).cut();
        return enc.build();
    }

    // ── Auxiliares ───────────────────────────────────────────────────────────

    private static String wrapEspaco4(String chave) {
        String s = chave.replaceAll("\\s+", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 4) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(s.substring(i, Math.min(i + 4, s.length())));
        }
        return sb.toString().trim();
    }

    /**
     * Collapses whitespace runs to single spaces, then cuts the string into fixed `cols`-wide
     * slices, even mid-group. A 44-digit key grouped by four is 54 characters, so at 48 columns it
     * prints as one line of 48 and one of 6. An empty or blank key yields no lines.
     */
    private static List<String> wrapChave(String chave, int cols) {
        List<String> lines = new ArrayList<>();
        String s = chave.replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return lines;
        for (int i = 0; i < s.length(); i += cols) {
            lines.add(s.substring(i, Math.min(i + cols, s.length())));
        }
        return lines;
    }

    private static String dataPedido(JSONObject pedido) {
        String raw = pedido.optString("created_at", "");
        if (raw.isEmpty()) return "";
        // Only the 'T' separator of an ISO-style timestamp is replaced with a space. The rest of
        // the value is printed as received.
        return raw.replace('T', ' ');
    }

    /**
     * Whole numbers print as a count, so 2 or "2,0" becomes "2x". Fractions are treated as weight,
     * so 0.35 becomes "0,350 kg". Text already containing "kg" is returned unchanged. Null or
     * unparseable input becomes "1x". The 0.0005 tolerance absorbs floating-point noise below the
     * third decimal shown.
     */
    private static String formatarQtd(Object qtd) {
        if (qtd == null) return "1x";
        String s = String.valueOf(qtd);
        if (s.toLowerCase(Locale.ROOT).contains("kg")) return s;
        try {
            double n = Double.parseDouble(s.trim().replace(',', '.'));
            if (Math.abs(n - Math.round(n)) < 0.0005) {
                return Math.round(n) + "x";
            }
            return String.format(Locale.US, "%.3f", n).replace('.', ',') + " kg";
        } catch (Exception e) {
            return "1x";
        }
    }

    /**
     * Accepts a JSON array or a string holding one. Object entries take `nome`, else `name`, and
     * the price from `preco`, else `valor`. Plain entries are used as text with no price. A price
     * is appended only when prices are on and it is above zero, for example "Bacon (R$ 3,50)".
     */
    private static String parseAds(Object raw, boolean comPrecos) {
        JSONArray arr = asArray(raw);
        if (arr == null) return "";
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            String nome;
            double preco = 0;
            if (o instanceof JSONObject) {
                JSONObject ad = (JSONObject) o;
                nome = primeiroNaoVazio(ad.optString("nome", ""), ad.optString("name", ""));
                preco = ad.optDouble("preco", ad.optDouble("valor", 0));
            } else {
                nome = String.valueOf(o);
            }
            if (nome.isEmpty()) continue;
            if (comPrecos && preco > 0) {
                parts.add(nome + " (" + moeda(preco) + ")");
            } else {
                parts.add(nome);
            }
        }
        return String.join(", ", parts);
    }

    /**
     * Object entries contribute `nome`, else `name`, and are skipped when both are empty. Non-null
     * plain entries are used as text.
     */
    private static String parseSabores(Object raw) {
        JSONArray arr = asArray(raw);
        if (arr == null) return "";
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o instanceof JSONObject) {
                JSONObject sabor = (JSONObject) o;
                String nome = primeiroNaoVazio(sabor.optString("nome", ""), sabor.optString("name", ""));
                if (!nome.isEmpty()) parts.add(nome);
            } else if (o != null) {
                parts.add(String.valueOf(o));
            }
        }
        return String.join(", ", parts);
    }

    /**
     * Returns null for null, JSON null, blank strings, unparseable strings and any non-array type.
     * Callers therefore treat a null result as "nothing to print".
     */
    private static JSONArray asArray(Object raw) {
        if (raw == null || JSONObject.NULL.equals(raw)) return null;
        if (raw instanceof JSONArray) return (JSONArray) raw;
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            if (s.isEmpty()) return null;
            try {
                return new JSONArray(s);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static String labelPgto(String forma) {
        if (forma == null) return "";
        switch (forma) {
            case "dinheiro": return "Dinheiro";
            case "pix":
            case "pix_manual": return "PIX";
            case "cartao_credito": return "Cartao Credito";
            case "cartao_debito": return "Cartao Debito";
            case "vale": return "Vale";
            case "pix_entrega": return "PIX na Entrega";
            case "vale_alimentacao": return "Vale Alimentacao";
            case "vale_refeicao": return "Vale Refeicao";
            // Unknown methods are shown with underscores turned into spaces. For example,
            // "cartao_presente" becomes "cartao presente".
            default: return forma.replace('_', ' ');
        }
    }

    private static String moeda(double v) {
        // Locale.US fixes the decimal point, which is then swapped for a comma. For example, 12.5
        // becomes "R$ 12,50", and there is no thousands grouping.
        return String.format(Locale.US, "R$ %.2f", v).replace('.', ',');
    }

    private static String primeiroNaoVazio(String a, String b) {
        // A whitespace-only first value counts as empty, but a non-empty one is returned
        // untrimmed. A null fallback becomes "".
        if (a != null && !a.trim().isEmpty()) return a;
        return b == null ? "" : b;
    }

    /**
     * Accumulates ESC/POS commands and text in memory. Each command method returns the same
     * instance so calls can be chained, and `build` snapshots everything written so far.
     */
    private static final class Encoder {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int cols;

        Encoder(int cols) {
            // Any width other than 32 is treated as 48, so separators, columns and key wrapping
            // use only these two widths.
            this.cols = cols == 32 ? 32 : 48;
        }

        Encoder raw(int... bytes) {
            for (int valor : bytes) out.write(valor & 0xFF);
            return this;
        }

        /**
         * `OutputStream.write(byte[])` declares `IOException`, which is why the call sits in a try
         * even though an in-memory stream is the target.
         */
        Encoder rawBytes(byte[] dados) {
            if (dados == null || dados.length == 0) return this;
            try {
                out.write(dados);
            } catch (Exception ignored) {}
            return this;
        }

        Encoder init() {
            // ESC @ resets the printer to defaults, so each layout starts from a known alignment,
            // emphasis and size state.
            return raw(ESC, 0x40);
        }

        Encoder align(String mode) {
            int m = 0;
            if ("center".equals(mode)) m = 1;
            else if ("right".equals(mode)) m = 2;
            // ESC a takes 0 left, 1 center or 2 right. Any unrecognized mode falls back to left.
            return raw(ESC, 0x61, m);
        }

        Encoder bold(boolean on) {
            return raw(ESC, 0x45, on ? 1 : 0);
        }

        Encoder size(int n) {
            return raw(GS, 0x21, n & 0xFF);
        }

        Encoder text(String texto) {
            // After `ascii` every character is in the 0–126 range, so writing the low byte sends
            // each character as exactly one byte.
            String s = ascii(texto == null ? "" : texto);
            for (int i = 0; i < s.length(); i++) {
                out.write(s.charAt(i) & 0xFF);
            }
            return this;
        }

        Encoder line(String linha) {
            return text((linha == null ? "" : linha) + "\n");
        }

        Encoder sep(char ch) {
            StringBuilder sb = new StringBuilder(cols);
            for (int i = 0; i < cols; i++) sb.append(ch);
            return line(sb.toString());
        }

        Encoder columns(String left, String right) {
            if (left == null) left = "";
            if (right == null) right = "";
            // The right side is pushed to the last column. At least one space is always kept, so
            // when both sides together reach the width, the line runs past `cols` and the printer
            // wraps it.
            int space = Math.max(1, cols - left.length() - right.length());
            StringBuilder sb = new StringBuilder(left);
            for (int i = 0; i < space; i++) sb.append(' ');
            sb.append(right);
            return line(sb.toString());
        }

        Encoder feed(int n) {
            // ESC d feeds n lines. The count is clamped to 0–10.
            return raw(ESC, 0x64, Math.max(0, Math.min(10, n)));
        }

        Encoder cut() {
            feed(5);
            // GS V 66 with a final 0 selects a feed-and-cut mode that adds no extra feed of its
            // own.
            return raw(GS, 0x56, 0x42, 0x00);
        }

        /**
         * Sends the standard GS ( k QR sequence in order: select model 2, set module size, set
         * error correction level M, store the data, then print. The stored data is passed through
         * `ascii` so its byte count matches what is written.
         */
        Encoder qr(String data, int moduleSize) {
            if (data == null || data.isEmpty()) return this;
            byte[] store = ascii(data).getBytes(StandardCharsets.ISO_8859_1);
            // The store block length counts the three bytes '1', 'P', '0' plus the data, split
            // little-endian into pL and pH. For example, 300 data bytes give 303, which is pL 47
            // and pH 1.
            int len = store.length + 3;
            int pL = len & 0xFF;
            int pH = (len >> 8) & 0xFF;
            // The module size is clamped to 3–8 dots, whatever the caller passes.
            int size = Math.max(3, Math.min(8, moduleSize));
            raw(GS, '(', 'k', 4, 0, '1', 'A', '2', 0);
            raw(GS, '(', 'k', 3, 0, '1', 'C', size);
            raw(GS, '(', 'k', 3, 0, '1', 'E', '1');
            raw(GS, '(', 'k', pL, pH, '1', 'P', '0');
            rawBytes(store);
            return raw(GS, '(', 'k', 3, 0, '1', 'Q', '0');
        }

        byte[] build() {
            return out.toByteArray();
        }

        private static String ascii(String texto) {
            // NFD decomposition separates accents from base letters, and removing the mark
            // characters turns "ção" into "cao". Anything still outside printable ASCII and the
            // tab, CR and LF controls becomes '?'.
            String n = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
            StringBuilder sb = new StringBuilder(n.length());
            for (int i = 0; i < n.length(); i++) {
                char c = n.charAt(i);
                if (c == '\n' || c == '\r' || c == '\t' || (c >= 32 && c <= 126)) {
                    sb.append(c);
                } else {
                    sb.append('?');
                }
            }
            return sb.toString();
        }
    }
}
