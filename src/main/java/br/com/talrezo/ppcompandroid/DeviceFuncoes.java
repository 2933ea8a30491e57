/*
 * Implements the library's function-level pinpad API by creating a new task object for each call.
 * Commands that need no device interaction hand their input straight to their task's execute.
 * Interactive commands (checkEvent, chipDirect, getPin, removeCard, getCard, goOnChip) each build
 * a StartGetCommand bound to PPCompDevice.getPPCompAndroid() and ppListener. Each is wrapped in a
 * StartGetTask that carries the callback, context, string input and debug logger, and is then
 * executed. getPin and goOnChip also place the PIN prompt and timeout on the PPCompPAXDev
 * singleton first. The thread pool used by abort is created only in open, so open must run before
 * abort.
 */
package br.com.talrezo.ppcompandroid;

import br.com.talrezo.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoChipDirect;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoClose;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoEncryptBuffer;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoFinishChip;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetCard;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfo;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetPin;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGoOnChip;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoRemoveCard;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoTableLoad;
import br.com.talrezo.ppcompandroid.helper.CheckEventHelper;
import br.com.talrezo.ppcompandroid.helper.ChipDirectHelper;
import br.com.talrezo.ppcompandroid.helper.GOCHelper;
import br.com.talrezo.ppcompandroid.helper.GetCardHelper;
import br.com.talrezo.ppcompandroid.helper.GetPINHelper;
import br.com.talrezo.ppcompandroid.listener.PPListener;
import br.com.talrezo.ppcompandroid.task.Abort;
import br.com.talrezo.ppcompandroid.task.CheckEvent;
import br.com.talrezo.ppcompandroid.task.ChipDirect;
import br.com.talrezo.ppcompandroid.task.Close;
import br.com.talrezo.ppcompandroid.task.EncryptBuffer;
import br.com.talrezo.ppcompandroid.task.FinishChip;
import br.com.talrezo.ppcompandroid.task.GetCard;
import br.com.talrezo.ppcompandroid.task.GetInfo;
import br.com.talrezo.ppcompandroid.task.GetInfoEx;
import br.com.talrezo.ppcompandroid.task.GetPIN;
import br.com.talrezo.ppcompandroid.task.GoOnChip;
import br.com.talrezo.ppcompandroid.task.Open;
import br.com.talrezo.ppcompandroid.task.RemoveCard;
import br.com.talrezo.ppcompandroid.task.StartGetCommand;
import br.com.talrezo.ppcompandroid.task.StartGetTask;
import br.com.talrezo.ppcompandroid.task.TablesLoad;
import br.com.talrezo.ppcompandroid.util.LogPPComp;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DeviceFuncoes extends AcessoFuncoesPinpad {

	private static final String TAG = "DeviceFuncoes";

	/**
	 * Task objects for the simple commands; each call replaces the previous one, so these fields
	 * refer only to the latest instance.
	 */
	private Open open;
	private GetInfo getInfo;
	private Close close;
	private Abort abort;
	private FinishChip finishChip;
	private EncryptBuffer encryptBuffer;
	private RemoveCard removeCard;
	private TablesLoad tablesLoad;
	private GoOnChip goonchip;
	private GetInfoEx getInfoEx;
	/**
	 * Fixed pool of three threads made in open and used only by abort.
	 */
	private ThreadPoolExecutor executor;

	private PPListener ppListener;
	/**
	 * The latest interactive command and the task that runs it; any interactive call overwrites
	 * both, whether or not the previous one has finished.
	 */
	private StartGetCommand process;
	private StartGetTask gcTask;

	private LogPPComp logPPComp;

	/**
	 * Registers the caller's pinpad UI with the PPCompListener singleton, which Open also
	 * receives. Creates a fresh pool on every open before the task starts.
	 */
	@Override
	public void open(EntradaComandoOpen entradaComandoOpen, EntradaComandoOpen.OpenCallback retornoComandoOpen) {

		open = new Open(retornoComandoOpen, PPCompListener.getInstance());
		PPCompListener.getInstance().setInterfacePinpad(entradaComandoOpen.obtemInterfaceUsuarioPinpad());
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
		open.execute(entradaComandoOpen);
	}

	@Override
	public void getInfo(EntradaComandoGetInfo entradaComandoGetInfo) {
		getInfo = new GetInfo();
		getInfo.execute(entradaComandoGetInfo);
	}

	@Override
	public void getInfoEx(EntradaComandoGetInfoEx entradaComandoGetInfoEx,
			EntradaComandoGetInfoEx.GetInfoExCallback getInfoExCallback) {
		getInfoEx = new GetInfoEx(getInfoExCallback);
		getInfoEx.execute(entradaComandoGetInfoEx);
	}

	@Override
	public void close(EntradaComandoClose entradaComandoClose) {
		close = new Close();
		close.execute(entradaComandoClose);
	}

	/**
	 * abort alone is started with executeOnExecutor on the pool from open rather than with
	 * execute.
	 */
	@Override
	public void abort() {
		abort = new Abort();
		abort.executeOnExecutor(executor);
	}

	/**
	 * The check-event input is rendered to text by CheckEventHelper; the same build-then-execute
	 * order is used by the other interactive commands.
	 */
	@Override
	public void checkEvent(EntradaComandoCheckEvent entradaComandoCheckEvent,
			EntradaComandoCheckEvent.CheckEventCallback checkEventCallback) {

		process = new CheckEvent(PPCompDevice.getPPCompAndroid(), ppListener);
		gcTask = new StartGetTask(checkEventCallback);
		gcTask.setContext(PPCompDevice.getContext());
		gcTask.setInput(CheckEventHelper.input(entradaComandoCheckEvent).toString());
		gcTask.setDebug(logPPComp);

		gcTask.execute(process);

	}

	@Override
	public void chipDirect(EntradaComandoChipDirect entradaChipDirect,
			EntradaComandoChipDirect.ChipDirectCallback chipDirectCallback) {

		process = new ChipDirect(PPCompDevice.getPPCompAndroid(), ppListener);
		gcTask = new StartGetTask(chipDirectCallback);
		gcTask.setContext(PPCompDevice.getContext());
		gcTask.setInput(ChipDirectHelper.chipDirectInputHelper(entradaChipDirect));
		gcTask.setDebug(logPPComp);

		gcTask.execute(process);

	}

	@Override
	public void encryptBuffer(EntradaComandoEncryptBuffer entradaComandoEncryptBuffer,
			EntradaComandoEncryptBuffer.EncryptBufferCallback retornoComandoencryptbuffer) {
		encryptBuffer = new EncryptBuffer(retornoComandoencryptbuffer);
		encryptBuffer.execute(entradaComandoEncryptBuffer);
	}

	/**
	 * The prompt text and a timeout from BCConfig.pedFuncaoTimeout are set on the PPCompPAXDev
	 * singleton before the task starts. That timeout can be overridden by a
	 * custom_ped_funcao_timeout_ms integer resource in the app package.
	 */
	@Override
	public void getPin(EntradaComandoGetPin entradaComandoGetPin,
			EntradaComandoGetPin.GetPinCallback retornoComandoGetPin) {

		process = new GetPIN(PPCompDevice.getPPCompAndroid(), ppListener);

		gcTask = new StartGetTask(retornoComandoGetPin);

		gcTask.setContext(PPCompDevice.getContext());

		PPCompPAXDev ppCompPaxDev = PPCompPAXDev.getInstance();

		ppCompPaxDev.setPinText(entradaComandoGetPin.obtemMensagemPin());

		int timeout = BCConfig.pedFuncaoTimeout(PPCompDevice.getContext());

		ppCompPaxDev.setPinTOmilisec(timeout);

		gcTask.setInput(GetPINHelper.input(entradaComandoGetPin).toString());
		gcTask.setDebug(logPPComp);
		gcTask.execute(process);
	}

	/**
	 * The remove-card message text is used directly as the input, with no helper.
	 */
	@Override
	public void removeCard(EntradaComandoRemoveCard entradaComandoRemoveCard,
			EntradaComandoRemoveCard.RemoveCardCallback removeCardCallback) {
		process = new RemoveCard(PPCompDevice.getPPCompAndroid(), ppListener);
		gcTask = new StartGetTask(removeCardCallback);
		gcTask.setContext(PPCompDevice.getContext());
		gcTask.setDebug(logPPComp);
		gcTask.setInput(entradaComandoRemoveCard.obtemMensagemRemoveCard());
		gcTask.execute(process);
	}

	@Override
	public void tableLoad(EntradaComandoTableLoad entradaComandoTableLoad,
			EntradaComandoTableLoad.TableLoadCallback retornoComandoTableLoad) {
		tablesLoad = new TablesLoad(retornoComandoTableLoad);
		tablesLoad.execute(entradaComandoTableLoad);
	}

	/**
	 * A null request is allowed and gives the task a null input instead of a helper-built string.
	 */
	@Override
	public void getCard(EntradaComandoGetCard entradaComandoGetCard,
			EntradaComandoGetCard.GetCardCallback retornoComandoGetCard) {

		process = new GetCard(PPCompDevice.getPPCompAndroid(), ppListener);

		gcTask = new StartGetTask(retornoComandoGetCard);

		if (entradaComandoGetCard != null) {
			gcTask.setInput(GetCardHelper.getCardHelper(entradaComandoGetCard).toString());
		} else {
			gcTask.setInput(null);
		}

		gcTask.setContext(PPCompDevice.getContext());
		gcTask.setDebug(logPPComp);
		gcTask.execute(process);

	}

	/**
	 * An inactivity timeout of 0 in the request falls back to the configured pedFuncaoTimeout,
	 * while any other value is used as given. So 0 becomes the resource value, and 30000 stays
	 * 30000.
	 */
	@Override
	public void goOnChip(EntradaComandoGoOnChip entradaComandoGoOnChip,
			EntradaComandoGoOnChip.GoOnChipCallback retornoComandogoonchip) {
		process = new GoOnChip(PPCompDevice.getPPCompAndroid(), ppListener);
		gcTask = new StartGetTask(retornoComandogoonchip);
		gcTask.setContext(PPCompDevice.getContext());
		String input = new GOCHelper().goOnChipInputHelper(entradaComandoGoOnChip);

		PPCompPAXDev ppCompPaxDev = PPCompPAXDev.getInstance();

		ppCompPaxDev.setPinText(entradaComandoGoOnChip.obtemMensagemPin());

		int timeout = entradaComandoGoOnChip.obtemTimeoutInatividade();

		int timeoutDefault = BCConfig.pedFuncaoTimeout(PPCompDevice.getContext());

		ppCompPaxDev.setPinTOmilisec(timeout == 0 ? timeoutDefault : timeout);

		gcTask.setInput(input);
		gcTask.setDebug(logPPComp);
		gcTask.execute(process);
	}

	@Override
	public void finishChip(EntradaComandoFinishChip entradaComandoFinishChip,
			EntradaComandoFinishChip.FinishChipCallback retornoComandoFinishChip) {
		finishChip = new FinishChip(retornoComandoFinishChip);
		finishChip.execute(entradaComandoFinishChip);
	}

	/**
	 * Delegates to the PPCompPAXDev singleton, like the direct-access class does.
	 */
	@Override
	public boolean InformaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual) {

		return PPCompPAXDev.getInstance().informaTecladoPINVirtual(tecladoPINVirtual);
	}

}
