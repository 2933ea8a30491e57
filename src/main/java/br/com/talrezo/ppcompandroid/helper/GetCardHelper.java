package br.com.talrezo.ppcompandroid.helper;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetCard;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Get card input: acquirer index (2), application type (2), amount in cents (12), date yyMMdd,
 * time HHmmss, the acquirer's table timestamp (10) and "00" (no list of candidate applications).
 */
public class GetCardHelper {
    public static StringBuilder getCardHelper(EntradaComandoGetCard entrada) {
        return new StringBuilder()
                .append(String.format("%02d", entrada.obtemIndiceAdquirente()))
                .append(String.format("%02d", entrada.obtemTipoAplicacao()))
                .append(String.format("%012d", entrada.obtemValorTotal()))
                .append(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(entrada.obtemDataHora()))
                .append(entrada.obtemTimestamp())
                .append("00");
    }
}
