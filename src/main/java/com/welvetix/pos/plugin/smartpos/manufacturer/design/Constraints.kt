/*
 * Portuguese label texts for printed reports, kept in one object so every report design shares the
 * same wording. Several serve as prefixes in "label:@value" lines of DesignConsolidateReport.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

object Constraints {
    const val DATE = "Data"
    const val HOURS = "Hora"
    const val CAUSE = "Causa"

    const val POS = "POS"
    /**
     * This label is ten characters wide, and the UNTIL line in DesignConsolidateReport is padded
     * to the same width.
     */
    const val PERIOD_OF = "PERIODO DE"
    const val UNTIL = "ATE"

    const val TOTAL_APPROVED = "TOTAL APROVADO"
    const val TOTAL_CANCELED = "TOTAL CANCELADO"
    const val TOTAL_FAILED = "TOTAL FALHADA"
    const val TOTAL_ABORTED = "TOTAL CANCELADA"

    const val TITLE_INFO_FOOTER_REPORT = "Para mais detalhes das vendas,"
    const val TITLE_ACCESS_DASH = "acesse o Dashboard"
    const val RESUME_OPERATIONS = "RESUMO DAS OPERACOES"
    const val THE_AMOUNT = "QTDE"
    const val TITLE_CONSOLIDATE_REPORT = "RELATORIO CONSOLIDADO"
    const val TITLE_DETAIL_REPORT = "RELATORIO DETALHADO"
    const val TITLE_UNSUCCESSFUL_REPORT = "TRANSACOES NAO APROVADAS"
    const val TITLE_EMISSION = "EMISSAO"
    const val TITLE_SHIFT_REPORT = "FECHAMENTO DE TURNO"
}
