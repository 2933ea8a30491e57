/*
 * Java front end to the native PPCompAndroid library. Most PP_ methods convert their string
 * argument to ISO-8859-1 bytes and pass it to the single native ppcompMsg, together with the
 * ordinal of a private MSG constant that selects the operation and an optional output array, and
 * return its int status. The constructor loads the library and calls ppInit only when Content
 * reports an internal pinpad. PP_Open must register the listener, which is passed to the PAX
 * device singleton, before other messages run. The three serialization methods call separate
 * native entry points used for direct pinpad access.
 */
package br.com.talrezo.ppcompandroid;

import android.content.Context;

import com.pax.jemv.device.DeviceManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/* Classe jPP-COMP-Android - Utilize esta classe para fazer a integração com o PP-COMP.
 * NÃO ALTERE ESTE ARQUIVO.
 */


public class PPCompAndroid {
    public static final boolean debug = false;

    private IPPCompListener ippCompListener;
    /**
     * Static and set only by the constructor's internal-pinpad branch, so getVersionName returns
     * null until such an instance exists, and later instances overwrite it.
     */
    private static String version;

    private Context context;
    /**
     * Stays null when the pinpad is not internal, so isCheckEventBlocking then returns null and
     * unboxing it throws.
     */
    private Boolean checkEventIsBlocking;

    public Boolean isCheckEventBlocking() {
        return checkEventIsBlocking;
    }

    /* Construtor */
    public PPCompAndroid(Context context) {
        this.context = context;
        //biblioteca interna
        if (Content.getPinpadType() == Content.PinpadType.Internal) {
            System.loadLibrary("PPCompAndroid");
            PPCompPAXDev.getInstance().setContext(context);
            checkEventIsBlocking = BCConfig.isBlockingCheckEvents(getContext());
            // Formats a fixed timestamp, not the current time, as yyMMdd in the device's default
            // time zone; it is sent to ppInit and is part of the version string.
            String dateLibrary = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date(1664896688351L));
            DeviceManager.getInstance().setIDevice(PPCompPAXDev.getInstance());
            version = String.format("%s %s", "1.60", dateLibrary);
            // The boolean blocking flag reaches native code as 1 or 0.
            ppInit("1.60", dateLibrary, checkEventIsBlocking ? 1 : 0);
        }
    }

    public Context getContext() {
        return context;
    }

    public static String getVersionName() {
        return version;
    }

    /**
     * ISO-8859-1 maps each char to exactly one byte, so the byte count equals the string length;
     * chars outside that set become '?'.
     */
    private static Charset stISO_8859_1 = StandardCharsets.ISO_8859_1;


    //IPPCompListener
    public interface IPPCompListener {
        public int ledCallback(byte ucBlueLed);
        public int message(String strMessage, MessageType messageType);
        public int menu(String strTitle, String[] aszOption, int iQtOption);
        public int pindata(String strPIN, int iLen);
        public int testCancel();
    }

    //MessageType
    public enum MessageType {
        Display,
        Notification,
        PINStarted,
        PINFinished
    }

    /**
     * The ordinal of each constant is the message id passed to ppcompMsg, so inserting or
     * reordering constants changes the id of every constant after it.
     */
    private enum MSG {
        J_MSG_OPN,
        J_MSG_CLO,
        J_MSG_ABR,
        J_MSG_INF,
        J_MSG_IFC,
        J_MSG_TMS,
        J_MSG_DKT,
        J_MSG_SGC, J_MSG_GC, J_MSG_RGC,
        J_MSG_SGO, J_MSG_GO, J_MSG_FCH,
        J_MSG_TLI, J_MSG_TLR, J_MSG_TLE,
        J_MSG_SGP, J_MSG_GP,
        J_MSG_SCE, J_MSG_CE,
        J_MSG_SCD, J_MSG_CD,
        J_MSG_SRC, J_MSG_RC,
        J_MSG_ENC,
        J_MSG_CHP,
        J_MSG_SGM, J_MSG_GCM,
        J_MSG_GTP,
        J_MSG_SMS,
        J_MSG_ENX,
    }


    public int PP_Open(IPPCompListener listener) {
        // Two ASCII bytes, '0' then '1', form the open-mode input.
        final byte ppCompMode[] = {'0', '1'};/* modo do PPComp */
        ippCompListener = listener;
        PPCompPAXDev.getInstance().setContext(context);
        PPCompPAXDev.getInstance().setPPCompListener(listener);
        return ppcompMsg(MSG.J_MSG_OPN.ordinal(), ppCompMode, null);
    }


    public int PP_Close() {
        // Closing sends a buffer of spaces as input rather than null.
        byte szNul[] = "                                ".getBytes(stISO_8859_1);
        return ppcompMsg(MSG.J_MSG_CLO.ordinal(), szNul, null);
    }


    public int PP_Abort() {
        return ppcompMsg(MSG.J_MSG_ABR.ordinal(), null, null);
    }


    public int PP_SetMagStripe(String bufMS) {
        return ppcompMsg(MSG.J_MSG_SMS.ordinal(), bufMS.getBytes(stISO_8859_1), null);
    }


    /**
     * Every String argument here is converted with getBytes, so a null argument throws
     * NullPointerException before any native call.
     */
    public int PP_GetInfo(String szId, byte[] oInfo) {
        return ppcompMsg(MSG.J_MSG_INF.ordinal(), szId.getBytes(stISO_8859_1), oInfo);
    }


    public int PP_GetCtlsVersion(byte[] oVersion) {
        return ppcompMsg(MSG.J_MSG_IFC.ordinal(), null, oVersion);
    }


    public Integer PP_GetTimestamp(String pszPinPadTimeStamp, byte[] poResultado) {
        return ppcompMsg(MSG.J_MSG_TMS.ordinal(), pszPinPadTimeStamp.getBytes(stISO_8859_1), poResultado);
    }


    public Integer PP_GetDUKPT(String pszId, byte[] poResultado) {
        return ppcompMsg(MSG.J_MSG_DKT.ordinal(), pszId.getBytes(stISO_8859_1), poResultado);
    }


    public int PP_TableLoadInit(String szNomeTabela) {
        return ppcompMsg(MSG.J_MSG_TLI.ordinal(), szNomeTabela.getBytes(stISO_8859_1), null);
    }


    public int PP_TableLoadRec(String bufTable) {
        return ppcompMsg(MSG.J_MSG_TLR.ordinal(), bufTable.getBytes(stISO_8859_1), null);
    }


    public int PP_TableLoadEnd() {
        return ppcompMsg(MSG.J_MSG_TLE.ordinal(), null, null);
    }


    public int PP_StartGetCard(String szDadosEntrada) {
        return ppcompMsg(MSG.J_MSG_SGC.ordinal(), szDadosEntrada.getBytes(stISO_8859_1), null);
    }


    public int PP_GetCard(byte pszDadosCartao[]) {
        return ppcompMsg(MSG.J_MSG_GC.ordinal(), null, pszDadosCartao);
    }


    public int PP_ResumeGetCard() {
        return ppcompMsg(MSG.J_MSG_RGC.ordinal(), null, null);
    }


    public int PP_StartGoOnChip(String szGoOnChip) {
        return ppcompMsg(MSG.J_MSG_SGO.ordinal(), szGoOnChip.getBytes(stISO_8859_1), null);
    }


    public int PP_GoOnChip(byte pszResposta[]) {
        return ppcompMsg(MSG.J_MSG_GO.ordinal(), null, pszResposta);
    }


    public int PP_StartGetPIN(String szDadosEntrada) {
        return ppcompMsg(MSG.J_MSG_SGP.ordinal(), szDadosEntrada.getBytes(stISO_8859_1), null);
    }


    public int PP_GetPIN(byte szDadosSaida[]) {
        return ppcompMsg(MSG.J_MSG_GP.ordinal(), null, szDadosSaida);
    }


    public int PP_FinishChip(String szCodigoAutorizador, String szScriptLen, byte szScripts[]) {
        // Authorizer code and script length are concatenated into one input, while szScripts goes
        // in the output-array slot.
        String bufData = szCodigoAutorizador + szScriptLen;
        return ppcompMsg(MSG.J_MSG_FCH.ordinal(), bufData.getBytes(stISO_8859_1), szScripts);
    }


    public int PP_StartCheckEvent(String szDadosEntrada) {
        return ppcompMsg(MSG.J_MSG_SCE.ordinal(), szDadosEntrada.getBytes(stISO_8859_1), null);
    }


    public int PP_CheckEvent(byte pszDadosSaida[]) {
        return ppcompMsg(MSG.J_MSG_CE.ordinal(), null, pszDadosSaida);
    }


    public int PP_StartChipDirect(String szDadosEntrada) {
        return ppcompMsg(MSG.J_MSG_SCD.ordinal(), szDadosEntrada.getBytes(stISO_8859_1), null);
    }


    public int PP_ChipDirect(byte pszDadosSaida[]) {
        return ppcompMsg(MSG.J_MSG_CD.ordinal(), null, pszDadosSaida);
    }


    public int PP_StartRemoveCard(String szMsg) {
        // Pads the message with spaces to 32 chars; longer messages go unchanged. Example: a
        // 15-char message gets 17 spaces.
        for (int iPos = szMsg.length(); iPos < 32; iPos++) {
            szMsg += " ";
        }

        return ppcompMsg(MSG.J_MSG_SRC.ordinal(), szMsg.getBytes(stISO_8859_1), null);
    }


    public int PP_RemoveCard(byte szResposta[]) {
        return ppcompMsg(MSG.J_MSG_RC.ordinal(), null, szResposta);
    }


    public int PP_EncryptBuffer(String szBufEntrada, byte szBufSaida[]) {
        return ppcompMsg(MSG.J_MSG_ENC.ordinal(), szBufEntrada.getBytes(stISO_8859_1), szBufSaida);
    }


    public int PP_EncryptBufferEx(String szBufEntrada, byte szBufSaida[]) {
        return ppcompMsg(MSG.J_MSG_ENX.ordinal(), szBufEntrada.getBytes(stISO_8859_1), szBufSaida);
    }


    public int PP_ChangeParameter(String szParam) {
        return ppcompMsg(MSG.J_MSG_CHP.ordinal(), szParam.getBytes(stISO_8859_1), null);
    }


    public int PP_StartGenericCmd(String szFncAndLen) {
        return ppcompMsg(MSG.J_MSG_SGM.ordinal(), szFncAndLen.getBytes(stISO_8859_1), null);
    }


    public int PP_GenericCmd(byte pszDadosSaida[]) {
        return ppcompMsg(MSG.J_MSG_GCM.ordinal(), null, pszDadosSaida);
    }


    public int PP_GetParameter(String szParam, byte[] szBufResultado) {
        return ppcompMsg(MSG.J_MSG_GTP.ordinal(), szParam.getBytes(stISO_8859_1), szBufResultado);
    }

    /**
     * Verifica se o conteúdo recebido requer acesso direto ao pinpad.
     *
     * @param inicioSerializacao conteúdo a verificar
     */
    public int PP_CheckSerialization(byte[] inicioSerializacao) {
        // DeviceSerial compares this result with NAK and EOT and treats any other value as an
        // accepted command.
        return ppcompCheckSerialization(inicioSerializacao);
    }

    /**
     * acesso direto ao pinpad
     */
    public int PP_ExecSerialization(byte[] dados) {
        return ppcompExecSerialization(dados);
    }

    /**
     * encerra acesso direto ao pinpad
     */
    public void PP_AbortSerializedCmd() {
        // DeviceSerial calls this when the check returns EOT, before queueing the EOT reply.
        ppcompAbortSerializedCmd();
    }

    /**
     * System.loadLibrary runs only in the internal-pinpad branch of the constructor; a native
     * method called while the library is not loaded throws UnsatisfiedLinkError.
     */
    private static native int ppInit(String libVersion, String libDate, int isBlocking);

    public static native String emvVersion();

    /**
     * Operations without input pass null for inBuf, and those without results pass null for
     * outBuf.
     */
    private static native int ppcompMsg(int id, byte[] inBuf, byte[] outBuf);

    private static native int ppcompCheckSerialization(byte[] buffer);

    private static native int ppcompExecSerialization(byte[] buffer);

    private static native int ppcompAbortSerializedCmd();
}
