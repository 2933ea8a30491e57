/*
 * Bridges the pinpad library's direct-access calls to a USB link: commands go out as raw bytes,
 * and replies are collected over a fixed time window. For the External pinpad type the bytes are
 * passed through unchanged. Otherwise the buffer is split into frames delimited by 0x16 and 0x17
 * plus two trailing bytes. Frames with a pMN, pLD, pGP or NTM header become listener callbacks
 * instead of being returned. A frame cut off at the end of a read is carried in partialMessage
 * into the next call.
 */
package br.com.talrezo.ppcompandroid;

import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.ppcompandroid.usb.UsbConnection;
import br.com.talrezo.ppcompandroid.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceExternalPinpad extends AcessoDiretoPinpad {

	private PPCompAndroid.IPPCompListener ippCompListener;

	/**
	 * True between two reads while partialMessage holds a frame whose end has not arrived yet; the
	 * next non-empty read is appended after it.
	 */
	private boolean messageNotSent = false;

	private byte[] partialMessage = null;

	private int lastPosition;

	private UsbConnection usb;

	/**
	 * Frame kinds chosen from the three header characters; GERAL covers every other header and is
	 * the only kind returned to the caller.
	 */
	private enum TipoMensagem {
		DISPLAY, GETPIN, MENU, LED, GERAL
	};

	/**
	 * Result of scanning one frame: forwardMessage says whether resp goes to the caller,
	 * remainingData whether bytes follow the frame, and lastPosition is the index just past it.
	 */
	private class ParsedResp {
		public byte[] resp;
		public boolean forwardMessage;
		public boolean remainingData;
		public boolean messageCompleted;
		public int lastPosition;

		ParsedResp(byte[] resp, boolean forwardMessage, boolean remainingData,
				boolean messageCompleted, int lastPosition) {
			this.resp = resp;
			this.forwardMessage = forwardMessage;
			this.remainingData = remainingData;
			this.messageCompleted = messageCompleted;
			this.lastPosition = lastPosition;
		}
	}

	public DeviceExternalPinpad(InterfaceUsuarioPinpad pinpad) {
		super(pinpad);
		PPCompListener.getInstance().setInterfacePinpad(pinpad);
		ippCompListener = PPCompListener.getInstance();
		usb = new UsbConnection();
		usb.connect();
	}

	private byte[] byteArrayCat(byte[] array1, byte[] array2) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			os.write(array1);
			os.write(array2);
		} catch (IOException e) {
		}

		return os.toByteArray();
	}

	/**
	 * Sends the whole array whatever tamanho says and always returns 0; the lock keeps sends
	 * through this object, including menu replies, from overlapping.
	 */
	@Override
	public int enviaComando(byte[] sp, int tamanho) {
		synchronized (this) {
			usb.send(sp);
		}
		return 0;
	}

	/**
	 * Polls without blocking until timeout milliseconds have passed, with no early exit when data
	 * arrives, keeping at most 4096 bytes and dropping the rest.
	 */
	@Override
	public int recebeResposta(byte[] sp, long timeout) {

		int counter = 0;
		byte[] b = null;
		byte[] buffer = new byte[4096];

		long t0 = System.currentTimeMillis();

		do {
			b = usb.recvnonblocking();
			if ((b != null) && b.length > 0) {
				int n = Math.min(b.length, buffer.length - counter);
				if (n > 0) {
					System.arraycopy(b, 0, buffer, counter, n);
					counter += n;
				}
			}
		} while ((System.currentTimeMillis() - t0) <= timeout);

		// The External type gets the raw bytes unparsed, truncated to the length of sp.
		if (Content.getPinpadType() == Content.PinpadType.External) {

			int n = Math.min(counter, sp.length);
			if (n > 0) {
				System.arraycopy(buffer, 0, sp, 0, n);
			}

			return n;
		}

		if (counter > 0) {

			int lastPos = 0;
			int retCount = 0;

			ParsedResp msgProcessada = null;

			do {

				// A frame left unfinished by the previous call is placed before the new bytes and
				// scanning restarts at index 0; clearing the flag limits this to once per call.
				if (messageNotSent == true) {
					buffer = byteArrayCat(partialMessage, Arrays.copyOf(buffer, counter));
					counter += partialMessage.length;
					// the pending part is now at the start of the buffer
					messageNotSent = false;

					lastPos = 0;
				}

				msgProcessada = validateMessage(buffer, lastPos, counter);

				lastPos = msgProcessada.lastPosition;

				// The unfinished frame is kept for the next call, and only bytes of frames already
				// copied are returned.
				if (msgProcessada.messageCompleted == false) {
					messageNotSent = true;
					partialMessage = msgProcessada.resp;
					lastPosition = msgProcessada.lastPosition;
					return retCount;
				}

				if (msgProcessada.forwardMessage == true) {
					// A frame that does not fit in the space left in sp ends the call; it and any
					// later bytes are not kept.
					if (msgProcessada.resp.length > sp.length - retCount) {
						return retCount;
					}
					System.arraycopy(msgProcessada.resp, 0, sp, retCount, msgProcessada.resp.length);
					retCount += msgProcessada.resp.length;

					messageNotSent = false;
				}

			} while (msgProcessada.remainingData == true);

			return retCount;

		} else {
			messageNotSent = false;
			partialMessage = null;
		}

		return 0;
	}

	@Override
	public boolean InformaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual) {

		return PPCompPAXDev.getInstance().informaTecladoPINVirtual(tecladoPINVirtual);
	}

	/**
	 * Layout: header in chars 0-2, status in 3-5 (non-zero is ignored), text length in 6-8, and
	 * text from 9, clipped to the frame end. For example, NTM000005HELLO shows HELLO.
	 */
	private void notifyMessage(String frame) {
		int message_status = Integer.parseInt(frame.substring(3, 6));
		if (message_status != 0)
			return;
		int mens_size = Integer.parseInt(frame.substring(6, 9));
		int end = Math.min(frame.length(), 9 + Math.max(0, mens_size));
		String str = frame.substring(9, end);
		ippCompListener.message(str, PPCompAndroid.MessageType.Display);

	}

	/**
	 * Items are 16-character fields from char 11, and the count in chars 9-10 is clamped to what
	 * fits, so a 43-char frame holds at most two. A choice from 1 to 100 is answered with pMN000
	 * plus the zero-based index, so choice 3 sends pMN00002. Any other result sends the single
	 * byte 24.
	 */
	private void notifyMenu(String frame) {
		int menu_status = Integer.parseInt(frame.substring(3, 6));
		if (menu_status != 0)
			return;
		int menu_timer = Integer.parseInt(frame.substring(6, 9));
		int nitems = Integer.parseInt(frame.substring(9, 11));
		nitems = Math.max(0, Math.min(nitems, (frame.length() - 11) / 16));

		String[] items = new String[nitems];

		for (int i = 0; i < items.length; i++) {
			items[i] = frame.substring(11 + (i * 16), 27 + (i * 16));
		}

		int selected = ippCompListener.menu("", items, 0);
		if ((selected > 0) && (selected <= 100)) {
			String ret = String.format("pMN000%02d", selected - 1);
			enviaComando(Util.addProtocol(ret.getBytes()), 0);
		} else {
			enviaComando(new byte[] { 24 }, 0);
		}

	}

	/**
	 * Chars 7-10 are four flags mapped to bits 8, 4, 2 and 1, so 1010 gives state 10.
	 */
	private void notifyLed(String frame) {
		int led_status = Integer.parseInt(frame.substring(3, 6));
		if (led_status != 0)
			return;

		int led_timer = Integer.parseInt(frame.substring(6, 7));
		String leds = frame.substring(7, 11);

		byte bit = 8;
		byte state = 0;

		for (int i = 0; i < 4; i++) {
			if (leds.charAt(i) == '1')
				state |= bit;
			bit = (byte) (bit >> 1);
		}

		ippCompListener.ledCallback(state);
	}

	/**
	 * Only the two-digit count of PIN digits typed, in chars 6-7, is used, and the PIN text passed
	 * on is empty.
	 */
	private void notifyGetPin(String frame) {
		int pin_status = Integer.parseInt(frame.substring(3, 6));
		if (pin_status != 0)
			return;

		int pin_digits = Integer.parseInt(frame.substring(6, 8));
		ippCompListener.pindata("", pin_digits);

	}

	private void checkNotification(TipoMensagem tipo, String frame) {

		if (tipo == TipoMensagem.DISPLAY) {
			notifyMessage(frame);
		}

		if (tipo == TipoMensagem.GETPIN) {
			notifyGetPin(frame);
		}

		if (tipo == TipoMensagem.MENU) {
			notifyMenu(frame);
		}

		if (tipo == TipoMensagem.LED) {
			notifyLed(frame);
		}

	}

	/**
	 * Scans rx_buff from counterin up to maxtam for one frame. Bytes before a 0x16 are skipped,
	 * and a new 0x16 restarts the frame. A 0x17 after a start ends it, and two more bytes close
	 * it. sp is sized to hold every scanned byte.
	 */
	private ParsedResp validateMessage(byte[] rx_buff, int counterin, int maxtam) {

		// Check if there is any message completed
		Boolean messageStarted = false;
		Boolean MessageCompleted = false;
		Integer nchars = 0;
		byte[] sp = new byte[Math.max(4096, maxtam - counterin)];
		Integer counter = 0;
		// bytes read after the end marker; two of them close the message
		int bytesAfterEnd = 0;
		Boolean headerFound = false;
		TipoMensagem tipoMensagem = TipoMensagem.GERAL;
		for (nchars = counterin; nchars < maxtam; nchars++) {

			if (MessageCompleted == true) {

				bytesAfterEnd++;
				counter++;

				sp[counter - 1] = rx_buff[nchars];

				if (bytesAfterEnd == 2) {

					if (tipoMensagem == TipoMensagem.GERAL) {
						byte[] final_byte = new byte[counter];
						System.arraycopy(sp, 0, final_byte, 0, counter);

						// For example, 0x16 A B C 0x17 x y returns all seven bytes, with
						// lastPosition just after y so the caller resumes there.
						return new ParsedResp(final_byte, true, nchars < (maxtam - 1), true,
								nchars + 1);
					} else {
						// The text passed on drops the start marker, the end marker and the two
						// trailing bytes.
						String ms = new String(Arrays.copyOfRange(sp, 1, counter - 3),
								StandardCharsets.ISO_8859_1);
						checkNotification(tipoMensagem, ms);
						return new ParsedResp(null, false, nchars < (maxtam - 1), true,
								nchars + 1);
					}
				}

			} else {

				if (rx_buff[nchars] == 0x16)
				{
					messageStarted = true;
					sp[0] = rx_buff[nchars];
					counter = 1;

				} else if (rx_buff[nchars] == 0x17)
				{
					if (messageStarted == true) {
						counter++;
						sp[counter - 1] = rx_buff[nchars];
						messageStarted = false;
						MessageCompleted = true;
					}
				} else if ((rx_buff[nchars] & 0xFF) < 0x20)
				{
					// Error
					byte[] tmp = Arrays.copyOfRange(rx_buff, nchars, nchars + 1);
					// Any other byte below 0x20, inside or outside a frame, is returned alone as a
					// complete forwarded response, and frame bytes gathered so far are dropped.
					return new ParsedResp(tmp, true, nchars < (maxtam - 1), true, nchars + 1);
				} else {

					if (messageStarted == true) {
						counter++;
						System.arraycopy(rx_buff, nchars, sp, counter - 1, 1);
						if ((counter >= 4) && (headerFound == false)) {
							String hdr = new String(Arrays.copyOfRange(sp, 1, 4),
									StandardCharsets.ISO_8859_1);
							tipoMensagem = TipoMensagem.GERAL;
							if (hdr.equals("pMN")) {
								tipoMensagem = TipoMensagem.MENU;
							}

							if (hdr.equals("pLD")) {
								tipoMensagem = TipoMensagem.LED;
							}

							if (hdr.equals("pGP")) {
								tipoMensagem = TipoMensagem.GETPIN;
							}

							if (hdr.equals("NTM")) {
								tipoMensagem = TipoMensagem.DISPLAY;
							}

							headerFound = true;
						}
					}

				}
			}
		}

		// Reaching maxtam before the two trailing bytes returns the gathered bytes as incomplete,
		// or an empty array if no start marker was seen; lastPosition 0 matches the restart at
		// index 0 once these bytes are prefixed to the next read.
		byte[] final_byte = new byte[counter];
		System.arraycopy(sp, 0, final_byte, 0, counter);

		return new ParsedResp(final_byte, true, false, false, 0);

	}

}
