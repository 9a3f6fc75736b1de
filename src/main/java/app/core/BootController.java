/*
 * Runs bootloader sessions over a serial link. startConnect, startLedSetting, startUpload and
 * startErase set the session fields, arm the timeout and pulse RTS; after that every received byte
 * goes through appendChar, which advances the state field and writes replies to the port. Each
 * session first reads an eleven-byte greeting, then a nine-byte target ID, and for the mainboard a
 * two-byte voltage. It then either ends (connect and LED sessions) or negotiates link speed and
 * moves on to writing blocks or erasing. Upload data goes out through writeBlock in 256-byte
 * frames checked with crc16Step, and a block is resent after a CRC failure reply. Finishing and
 * error paths end in abortBoot, which clears active, the mode flags and the state so the next
 * start method begins again from state 0.
 */
package app.core;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Drives the target bootloader over the serial port as a state machine fed one byte at a time
 * through appendChar. One session runs at a time, marked by active.
 */
public final class BootController implements Notifiable {

    /**
     * Serial link used for all reads and writes; it must be set through setPort before any start
     * method runs, since each start method calls port.isOpen first.
     */
    private HexFile port;
    /**
     * Current step of the appendChar state machine; the handled values are 0 to 12 and 15, and
     * abortBoot and every start method reset it to 0.
     */
    private int state = 0;
    /**
     * Range of the running upload or erase: start and end drive the progress bar and the size
     * text, data supplies the bytes, and crc is the value shown on completion.
     */
    private AddressRange range;
    /**
     * Bytes to write keyed by address, taken from range.data; kept so a CRC retry can rebuild the
     * iterator with tailMap from the failed block's start address.
     */
    private TreeMap dataMap;
    /**
     * Walks the dataMap entries in key order; writeBlock consumes up to 256 of them per block, and
     * state 3 uses hasNext to decide whether another block follows.
     */
    private Iterator dataIterator;
    /**
     * Flash address of the next block to send; it starts at range.start and writeBlock adds 256
     * after each block, so a retry steps back by exactly 256.
     */
    private int address = 0;
    /**
     * Consecutive resend attempts for the current block; reset to 0 on the next 'B' ack or once
     * BootLoaderGlobals.retryWrite is exceeded.
     */
    private int retryCount = 0;
    /**
     * True while a session runs; appendChar discards input when it is false, and abortBoot clears
     * it.
     */
    public boolean active = false;

    /**
     * First header byte of every block written by writeBlock, and counted into that block's CRC;
     * startUpload and startErase set it back to 0x80.
     */
    private int flashCommand = 0x80;

    /**
     * Marks connect-only and LED-setting sessions: progress updates are skipped, and the session
     * ends after the ID (and voltage) step instead of going on to speed setup.
     */
    private boolean connecting = false;

    /**
     * Set only by startErase; after speed setup it sends the session to state 12 (erase) instead
     * of 11 (upload).
     */
    private boolean erasing = false;

    /**
     * Shared write index for the ID bytes (state 7), the link-test echo (state 10) and the voltage
     * bytes (state 15); each of those states reallocates its buffer when the index is 0.
     */
    private int charIndex = 0;

    // Buffer to store ID /Signature
    private char[] idBuffer = new char[9];
    /**
     * Second copy of the nine ID bytes, echoed by the target after the speed change and compared
     * element by element with idBuffer.
     */
    private char[] verifyBuffer = new char[9];

    /**
     * Write index into responseBuffer for the greeting in state 0; it is reset once the greeting
     * is complete.
     */
    private int bufferPos = 0;


    /**
     * Holds the greeting bytes; it has sixteen slots, but only indices 0 to 10 are filled before
     * state 0 evaluates them.
     */
    private char[] responseBuffer = new char[16];
    /**
     * The two bytes of the voltage reply, low byte first; allocated in state 15.
     */
    private char[] voltageBuffer;


    /**
     * Board entry looked up from the ID's board byte in state 7; abortBoot reads its name for the
     * low-battery check.
     */
    private BoardInfo board;
    /**
     * Raw 16-bit voltage reading from state 15; it is kept after the session so abortBoot can
     * compare it against 560.
     */
    private char voltage = 0;


    /**
     * Registered HexUploadPanel objects that receive status text; addListener keeps out null and
     * duplicates, and every loop over this vector casts each element to HexUploadPanel.
     */
    Vector listeners = new Vector();

    /**
     * Swing timer that fires after BootLoaderGlobals.timeout ms without restart. appendChar
     * restarts it on each byte of an active session, and abortBoot and completeTask stop it. What
     * happens when it fires is left to TimeoutListener.
     */
    Timer timeoutTimer = new Timer (
            BootLoaderGlobals.timeout,
            new TimeoutListener(this));

    /**
     * Mode setting for Leds/LCD
     *   0: Dont change
     *   1: Disable LEDS / LCD
     *   2: Enable LEDs / LCD
     */
    private int ledMode = 0;



 	/**
 	 * Feeds one received byte into the state machine. Because each byte arrives as a separate
 	 * call, every state keeps what it has collected in fields between calls. Any exception,
 	 * including an interrupted sleep in state 9, is caught at the end and logged rather than
 	 * passed back to the caller.
 	 */
 	public final void appendChar(char data) {
        try{
        // Bytes that arrive outside a session are dropped; only the output is flushed.
        if (!active) {
            port.flushOutput();
            return;
        }

        // Each byte counts as activity, so the timeout measures the gap since the last received
        // byte, not the length of the session.
        timeoutTimer.restart();
        // update progress while flashing
        if (!connecting) {
        // Progress is the number of bytes already sent in blocks: with range.start 0, after two
        // blocks address is 512, so 512 is shown against the maximum of 1+end-start.
        BootLoaderGlobals.fileManager.setDisplayValue(address-range.start);
        }

        // state machine
        switch(state) {

            /**
             * Bootloader Response
             *
             * Get Signature/ID info
             */
            case 0:
                // A new greeting starts with a fresh buffer, so bytes from an earlier attempt
                // cannot mix into it.
                if (bufferPos == 0) {
                    responseBuffer = new char[16];
                }

                responseBuffer[bufferPos] = data;

                // The check runs on the byte stored at index 10, the eleventh byte; only the nine
                // characters at indices 1 to 9 are compared, and indices 0 and 10 are ignored.
                if (bufferPos > 9) {
                    bufferPos = 0;
                    charIndex = 0;
                    StringBuffer greeting = new StringBuffer();
                    greeting.append(responseBuffer,1,9);
                    BootLoaderGlobals.log.appendMessage("Bootloader active "
                                             + "\"" + (greeting.toString()) + "\"", false);
                    // Only an exact match of the nine characters continues; the byte 0x48 is then
                    // written, and the ID is expected next in state 7.
                    if (greeting.toString().equals("[RP6BOOT]")) {
                        BootLoaderGlobals.log.showColored("Connected to target!", Color.green);
                        port.writeByte(0x48);
                        port.flushOutput();
                        state = 7;
                    } else {
                        BootLoaderGlobals.log.showColored("Connection error!!!!", Color.magenta);

                        // Show error icon
                        Iterator i = listeners.iterator();
                        // Every registered panel shows the error before the session is torn down.
                        HexUploadPanel hup;
                        while (i.hasNext()) {
                            hup = (HexUploadPanel)i.next();
                            hup.setStatus("Communication Error!");
                        }

                        // abortBoot runs before the error dialog, so active is already false and
                        // any further bytes are ignored while the dialog is shown.
                        abortBoot();
                        
                        BootLoaderGlobals.showErrorDialog(
                                BootLoaderGlobals.messages.getString("boot.error.wrongId"),
                                BootLoaderGlobals.messages.getString("error.msgTitle"),
                                2);

                    }
                    break;
                }

                bufferPos++;
                break;

            /**
             * Write to program memory
             *
             * Start packet
             */
            case 1:
                // Bytes other than '[' are ignored; the target's '[' opens the frame in which the
                // next block is sent.
                if (data == '[') {
                    // writeBlock sends the block and also advances address and dataIterator, so
                    // state 2 only has to read the verdict.
                    writeBlock();
                    state = 2;
                }
                break;

            /**
             * Write to program memory
             *
             * Ack code received
             */
            case 2:
                // 'B' accepts the block; a pending retry count is cleared, so the next CRC failure
                // starts a fresh count of attempts.
                if (data == 'B') {
                    state = 3;
                    if (retryCount > 0) {
                        BootLoaderGlobals.log.showColored("Retry OK!", Color.GREEN);
                        retryCount = 0;
                    }
                } else if (data == 'M') { // CRC16 check failed
                    BootLoaderGlobals.log.showColored("Error 2: CRC16 check failure!",
                            Color.RED);
                    // After a bad-CRC reply the block is not resent at once; state 5 waits for the
                    // next '[' to do it.
                    state = 5;
                }
                break;

            /**
             * Write to program memory
             *
             * Verify error code or end of flashing action
             */
            case 3:
                // ']' closes the frame. If data remains, the next '[' triggers another block;
                // otherwise state 4 waits for the final '['.
                if (data == ']') {
                    if (dataIterator.hasNext()) {
                        state = 1;
                    } else {
                        state = 4;
                    }
                } else if (data == '\u00d8') {
                    port.writeByte(0x00);
                    port.flushOutput();
                    BootLoaderGlobals.fileManager.setDisplayValue(range.end-range.start);
                    this.abortBoot();
                    BootLoaderGlobals.showErrorDialog(
                            BootLoaderGlobals.messages.getString("boot.error.flashMem") ,
                            BootLoaderGlobals.messages.getString("error.msgTitle") ,
                            3
                            );
                } else if (data == 'c') {
                    BootLoaderGlobals.fileManager.setDisplayValue(range.end-range.start);
                    this.abortBoot();
                    BootLoaderGlobals.showErrorDialog(
                            BootLoaderGlobals.messages.getString("boot.error.adrOutOfRange") ,
                            BootLoaderGlobals.messages.getString("error.msgTitle") ,
                            4
                            );
                }
                break;

            /**
             * Write to program memory
             *
             * Expect done ack code
             */
            case 4:
                if (data == '[') {
                    // The clock is stopped before completeTask reads elapsedTime. The port then
                    // goes back to baud setting 7, which every start method also uses, before 0x00
                    // is written.
                    BootLoaderGlobals.stopTimer();
                    BootLoaderGlobals.fileManager.setDisplayValue
                        (range.end-range.start);
                    port.setBaudRate(7);
                    port.writeByte(0x00);
                    port.flushOutput();
                    // done... run app here
                        completeTask();
                }
                break;

            /**
             * Write to program memory
             *
             * Handle CRC16 Retry Error (Part 1)
             */
            case 5:
                if (data == '[') {
                    // Each '[' after a CRC failure counts one attempt: if retryWrite were 3, the
                    // fourth '[' would exceed it and end the session.
                    retryCount++;
                    if (retryCount > BootLoaderGlobals.retryWrite) {
                        BootLoaderGlobals.log.showColored("--> To many times... #" + retryCount,
                                                           Color.RED);
                        // The counter is cleared before aborting, so a later session does not
                        // start with stale attempts.
                        retryCount = 0;
                        BootLoaderGlobals.showErrorDialog(
                                BootLoaderGlobals.messages.getString("boot.error.flashMem") ,
                                BootLoaderGlobals.messages.getString("error.msgTitle") ,
                                22
                                );
                        this.abortBoot();
                        break;
                    }
                    BootLoaderGlobals.log.showColored("--> Retry write: Try #" + retryCount,
                                                       Color.YELLOW);
                    // The same block again: back to its address and its first byte.
                    address = address - 256;
                    dataIterator = dataMap.tailMap(address).entrySet().iterator();
                    writeBlock();
                    state = 2;
                }

                break;


            /**
             * Flash Erase
             *
             * return not done task...
             */
            case 6:
                // 'x' may arrive repeatedly and is only logged; only 'd' finishes the erase.
                if (data == 'x') {
                    BootLoaderGlobals.log.showColored("ERASE IN PROGRESS... ", Color.yellow);
                }
                if (data == 'd') {
                    // Progress is forced to full, because an erase sends no blocks and address
                    // stays at range.start, which would otherwise leave the display at 0.
                    BootLoaderGlobals.fileManager.setDisplayValue(range.end-range.start);
                    BootLoaderGlobals.stopTimer();
                    completeTask();
                }
            break;

            /**
             * Get ID of connected device.
             *
             * Also detect and setup LCD parameter
             */
            case 7:
                // The first ID byte gets a fresh nine-slot buffer; the eight-slot buffers made by
                // startConnect and startLedSetting are replaced here before any byte is stored.
                if (charIndex==0) {
                    idBuffer = new char[9];
                }
                // The check below fires on the ninth byte (index 8). Indices 0-3 are shown as the
                // signature, 4 is the board byte, 5 and 6 are the firmware version and 7 is the
                // revision; index 8 is only used by the link test in state 10.
                idBuffer[charIndex] = data;

                // When buffer is ready - check value
                if (charIndex > 7) {
                    BootLoaderGlobals.log.showColored("Target ID received:",
                                                       Color.blue);

                    StringBuffer idText = new StringBuffer();
                    idText.append(this.idBuffer,0,4); // AVR Signature
                    // Numeric bytes are printed as the integer value of their char, so bytes 5 and
                    // 6 holding 1 and 4 show as version 1.4.
                    idText.append(" Board ID " + Integer.toString(this.idBuffer[4]));
                    idText.append(", Firmware Version ");
                    idText.append(Integer.toString(this.idBuffer[5]) + ".");
                    idText.append(Integer.toString(this.idBuffer[6]));
                    idText.append(", Board Rev.: " + Integer.toString(this.idBuffer[7]));
                    BootLoaderGlobals.log.showColored(idText.toString(), Color.blue);

                    BoardInfo b;

                    idText = new StringBuffer();

                    // The LED menu is disabled first and re-enabled below only for two specific
                    // board names.
                    BootLoaderGlobals.parentFrame.setLedMenuEnabled(false);

                    // BootLoaderGlobals.boards is looked up with the board byte as an int key; an
                    // unknown board aborts with the wrong-ID message.
                    if ((b = (BoardInfo)BootLoaderGlobals.boards.get((int)this.idBuffer[4])) ==
                        null) {
                            // Show error icon
                            Iterator i = listeners.iterator();
                            HexUploadPanel hup;
                            while (i.hasNext()) {
                                hup = (HexUploadPanel)i.next();
                                hup.setStatus("Communication Error!");
                            }

                            abortBoot();


                            BootLoaderGlobals.showErrorDialog(
                                    BootLoaderGlobals.messages.getString("boot.error.wrongId"),
                                    BootLoaderGlobals.messages.getString("error.msgTitle"),
                                    2);
                    } else {
                        this.board = b;
                        idText.append(b.toString());
                        BootLoaderGlobals.log.showColored(idText.toString(), Color.cyan);
                        // Only connect and LED sessions report the board and firmware to the
                        // panels; uploads keep their own status text.
                        if (connecting) {
                            Iterator i = listeners.iterator();
                            HexUploadPanel hup;
                            final String status1 = "Connected to:\n";

                            while(i.hasNext()) {
                                hup = (HexUploadPanel)i.next();
                                hup.setStatus(status1 + "\"" + b.name + "\"\nFW Version: " +
                                          Integer.toString(this.idBuffer[5]) + "." +
                                          Integer.toString(this.idBuffer[6]));
                            }
                        }

                        // For Mainboard - Update battery info
                        if (b.name.equals("RP6 Robot Base")) {
                            BootLoaderGlobals.parentFrame.setLedMenuEnabled(true);
                            // For the mainboard, the voltage read in state 15 is inserted before
                            // the session goes on.
                            state = 15;
                        }
                        if (b.name.equals("RP6 Control")) {
                            BootLoaderGlobals.parentFrame.setLedMenuEnabled(true);
                        }
                    }

                    if (state == 15) {
                        BootLoaderGlobals.log.showColored("RP6 Mainboard, reading Battery voltage...", Color.cyan);
                        // charIndex is set to -1 so that the increment at the end of this step
                        // leaves it at 0 for the first voltage byte; 0x95 is then written.
                        charIndex = -1;
                        port.writeByte(0x95);
                    } else {
                        // A connect or LED session ends here when no voltage reading is taken.
                        if (connecting) {
                          // No voltage read - just finish connection here...

                          if (ledMode != 0) {
                              // ledMode 2 writes 0x93 and ledMode 1 writes 0x91; the waits and the
                              // RTS pulse follow only when one of these bytes was sent.
                              if (ledMode == 2) {
                                  port.writeByte(0x93);
                              } else {
                                  port.writeByte(0x91);
                              }
                              port.flushOutput();

                            try {
                                Thread.sleep(450);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // After a 450 ms wait, RTS is held high for 150 ms and then released,
                            // a much longer pulse than the 1 ms used by pulseReset.
                            port.setRts(true);
                            try {
                                Thread.sleep(150);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            port.setRts(false);

                          }
                            // abortBoot also ends successful connect and LED sessions, not only
                            // failed ones, and so also triggers the low-battery check.
                            this.abortBoot();
                        } else {


                            // forceLowSpeed skips the speed change: 0x49 is sent at once and the
                            // next state is the erase or upload start. Otherwise 0x35 opens the
                            // speed negotiation handled in state 9.
                            if (BootLoaderGlobals.forceLowSpeed) {
                                BootLoaderGlobals.log.showColored("Force Low Upload Speed is enabled!", Color.yellow);
                                state = erasing ? 12 : 11;
                                port.writeByte(0x49);
                            } else {
                                BootLoaderGlobals.log.showColored("Setup High Speed...", Color.green);
                                state = 9;
                                port.writeByte(0x35);
                            }
                        }
                    }
                }
                // Incremented after every ID byte, including the ninth; state 8 resets it to 0
                // before the echo is collected in state 10.
                charIndex++;
                break;

            /**
             * Setup File transfer process
             *
             * Wait on response of target device to init
             * high speed protocol.
             */
            case 8:
                // The speed is confirmed; 0x48 is written to request the ID again, and state 10
                // compares the echo with the first copy.
                if (data == 0x56) { // 'V'
                    BootLoaderGlobals.log.appendMessage("Got Speed change OK!", false);
                    charIndex = 0;
                    state = 10;
                    port.writeByte(0x48);
                    charIndex = 0;
                } else if (data == (char) 0xAA) {
                    // 0xAA bytes during the preamble are only logged; any other byte is ignored
                    // while waiting for 'V'.
                    BootLoaderGlobals.log.appendMessage("Got Preamble...", false);
                }
                break;

            /**
             * Setup High Speed transfer process
             */
            case 9:
                // On 'F' the port switches to baud setting 14. A preamble of five 0xAA bytes with
                // pauses, closed by 0x99, is then sent before waiting for 'V' in state 8.
                if (data == 0x46) { // 'F'
                    BootLoaderGlobals.log.appendMessage("Speed ACK!", false);
                    port.setRts(false);
                    port.setBaudRate(14);


                    // Send preamble to switch speed
                    port.setRts(false);
                    // These sleeps run inside appendChar, so this call returns only after about
                    // 121 ms (50+50+10+10+1).
                    Thread.sleep(50);
                    port.writeByte(0x00AA);
                    port.writeByte(0x00AA);
                    Thread.sleep(50);
                    port.writeByte(0x00AA);
                    port.writeByte(0x00AA);
                    port.writeByte(0x00AA);
                    Thread.sleep(10);
                    Thread.sleep(10);
                    port.writeByte(0x99);
                    Thread.sleep(1);
                    state = 8;
                }
                break;

            /**
             * Setup File transfer process
             *
             * Wait on echo of target device ID string to
             * check if communication was correct in
             * high speed mode ....
             */
            case 10:

                // When buffer is ready - check value
                if (charIndex==0) {
                    // A fresh nine-slot buffer is allocated for each echo, so a partial earlier
                    // echo cannot affect the comparison.
                    verifyBuffer = new char[9];
                }

                verifyBuffer[charIndex] = data;

                // Fires on the ninth echoed byte, matching the nine slots of idBuffer.
                if (charIndex >= 8) {
                    BootLoaderGlobals.log.appendMessage("Link test - Target ID received again:", false);

                    StringBuffer idText = new StringBuffer();
                    idText.append(verifyBuffer,0,4); // AVR Signature
                    idText.append(" Board ID " + Integer.toString(verifyBuffer[4]));
                    idText.append(", Firmware Version ");
                    idText.append(Integer.toString(verifyBuffer[5]) + ".");
                    idText.append(Integer.toString(verifyBuffer[6]));
                    idText.append(", Board Rev.: " + Integer.toString(verifyBuffer[7]));
                    BootLoaderGlobals.log.appendMessage(idText.toString(), false);

                    boolean match = true;
                    // All nine bytes must match, including index 8, which is never displayed; a
                    // single difference aborts with the wrong-ID message.
                    for (int idx = 0; idx < this.idBuffer.length; idx++) {
                        if (this.idBuffer[idx] != verifyBuffer[idx]) {
                            match = false;
                        }
                    }

                    if (match) {
                        BootLoaderGlobals.log.showColored("Setup OK!", Color.green);

                        // Start transfer
                        port.writeByte(0x49);
                        // Same exit as the low-speed path: after 0x49, an erase goes to state 12
                        // and an upload to state 11.
                        state = erasing ? 12 : 11;
                    } else {
                        // Progress is forced to full before the abort, so the bar is not left
                        // partly filled.
                        BootLoaderGlobals.fileManager.setDisplayValue
                            (range.end-range.start);
                        this.abortBoot();
                        BootLoaderGlobals.showErrorDialog(
                                BootLoaderGlobals.messages.getString("boot.error.wrongId") ,
                                BootLoaderGlobals.messages.getString("error.msgTitle") ,
                                2
                                );
                    }
                }

                charIndex++;
                break;

            /**
             * Wait for the first answer... (upload active)
             */
            case 11:
                // 'g' is answered with 'K', and the session waits in state 1 for the first '[' of
                // block writing.
                if (data == 0x67) { // 'g'
                    BootLoaderGlobals.log.showColored("Upload in progress...", Color.YELLOW);

                    port.writeByte(0x4b); // 'K'

                    state = 1; // Finally do initiate upload
                }
                break;


            /**
             * Start flash erase after the target answered
             */
            case 12:

                if (data == 0x67) { // 'g'
                    // On 'g' the two bytes 0xC2 and 'S' are sent; state 6 then waits for 'x'
                    // progress and 'd' completion.
                    port.writeByte(0xC2); // Erase Command...
                    port.writeByte(0x53); // 'S'

                    state = 6;
                }
                break;


            /**
             * Get Voltage status
             */
            case 15:
                // charIndex arrives here as 0 from state 7; the <= 0 test also covers a negative
                // value and allocates the buffer for the low byte.
                if (charIndex <= 0) {
                    charIndex = 0;
                    voltageBuffer = new char[2];
                }

                voltageBuffer[charIndex] = data;

                // When buffer is ready - check value
                if (charIndex >= 1) {
                    // The reply is little-endian: the bytes 0x30 then 0x02 give 0x0230 = 560,
                    // which the formula below turns into 560*10/1024+0.10 = 5.56875.
                    charIndex = 0;
                    // Read voltage
                    voltage =
                        (char) (((voltageBuffer[1] << 8) + voltageBuffer[0] + 0));

                    float voltValue = voltage * 10.0F / 1024.0F + 0.10F;
                    // Panels get the voltage status only in connect or LED sessions with a known
                    // board.
                    if (board != null && connecting) {
                        Iterator i = listeners.iterator();
                        HexUploadPanel hup;
                        final String status1 = "Connected to:\n";

                        while(i.hasNext()) {
                            hup = (HexUploadPanel)i.next();
                            hup.setStatus(status1 + "\"" + board.name + "\"\nFW Version: " +
                                          Integer.toString(idBuffer[5]) + "." +
                                          Integer.toString(idBuffer[6]) + "\n" +
                                          "Battery Voltage: " +
                                          (Float.toString(voltValue) + "0").substring(0, 4) + "V");
                        }
                    }

                    // The text is padded and cut to four characters, so 5.56875 shows as "5.56" and
                    // 5.1 as "5.10".
                    BootLoaderGlobals.log.showColored(
                            "Voltage read: " +
                            (Float.toString(voltValue) + "0").substring(0, 4) + "V",
                        Color.blue);

                    // Same ending as the connect path without a voltage reading in state 7: an
                    // optional LED byte and RTS pulse, then abortBoot.
                    if (connecting) {
                        if (ledMode != 0) {
                            if (ledMode == 2) {
                                port.writeByte(0x93);
                            } else {
                                port.writeByte(0x91);
                            }
                            port.flushOutput();

                          try {
                              Thread.sleep(450);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          port.setRts(true);
                          try {
                              Thread.sleep(150);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          port.setRts(false);
                        }
                      this.abortBoot();
                    } else {

                      // Uploads and erases on the mainboard go on to speed setup exactly as in
                      // state 7.
                      if (BootLoaderGlobals.forceLowSpeed) {
                          BootLoaderGlobals.log.showColored("Force Low Upload Speed is enabled!", Color.yellow);
                          state = erasing ? 12 : 11;
                          port.writeByte(0x49);
                      } else {
                        BootLoaderGlobals.log.showColored("Setup High Speed...", Color.green);
                        state = 9;
                        port.writeByte(0x35);
                      }
                    }
                }
                charIndex++;
                break;

            // end switch
        }


        // Whatever replies the current state wrote are pushed out once per received byte.
        port.flushOutput();
    } catch (Exception e) {
        // The exception is logged here instead of being passed to the caller; state and active
        // keep whatever values they had at that point.
        BootLoaderGlobals.log.logException(e, "Unknown Bootloader Error!");
    }

	}

    /**
     * Opening the port needs no action; sessions are started only by the start methods.
     */
    public final void onPortOpened() {
    }



    public final void onPortClosed() {
    }

    /**
     * Starts an erase over the fixed range 0 to 0x77ff. The setup matches startUpload, except that
     * erasing is set, so speed setup leads to state 12 and the erase command instead of block
     * writes.
     */
    public final void startErase() {
        if (port.isOpen()) {
            Iterator i = listeners.iterator();
            HexUploadPanel hup;
            while(i.hasNext()) {
                hup = (HexUploadPanel)i.next();
                hup.setStatus("Erasing Flash...");
            }


        // init data for prog memory
        flashCommand = 0x80;
        // Reset so that state 0 stores the first greeting byte at index 0.
        bufferPos = 0;
        erasing = true;
        port.setBaudRate(7);
        AddressRange r = new AddressRange();
        r.setRange(0, 0x77ff);
        range = r;

        BootLoaderGlobals.log.showColored("Erasing Program memory program; Range: " +
                         Integer.toHexString(range.start) + " - " +
                         Integer.toHexString(range.end), Color.yellow);



             // start polling
            active = true;
            // The progress maximum becomes 1+0x77ff-0 = 30720.
            BootLoaderGlobals.fileManager.setDisplayMaximum(1+range.end-range.start);
            port.addListener(this);

            // reject ranges beyond the end of flash
            if(range.end-1>0x77ff) {
                BootLoaderGlobals.showErrorDialog(
                    BootLoaderGlobals.messages.getString("boot.error.endAdr"),
                        BootLoaderGlobals.messages.getString("error.msgTitle"),
                        6);
                BootLoaderGlobals.stopTimer();
                active = false;
                return;
            }

            // prepare flash iterator
            dataMap = range.data;
            dataIterator = dataMap.entrySet().iterator();

            address = range.start;
            state = 0;
            BootLoaderGlobals.startTimer();
            timeoutTimer.start();
            // State and timers are set before pulseReset, so bytes arriving after the pulse are
            // parsed from state 0 and counted by the timeout.
            pulseReset();
        } else {
            BootLoaderGlobals.showErrorDialog(
               BootLoaderGlobals.messages.getString("boot.error.comportNA"),
                     BootLoaderGlobals.messages.getString("error.msgTitle"),
               7);
        }

        BootLoaderGlobals.log.flushToFile();
	}

    /**
     * Starts an upload of the given range. A null range does nothing except flush the log, and a
     * closed port shows the port-not-available dialog.
     */
    public final void startUpload(AddressRange range) {
        if (port.isOpen()) {
            if(range != null) {
                Iterator i = listeners.iterator();
                HexUploadPanel hup;
                while(i.hasNext()) {
                    hup = (HexUploadPanel)i.next();
                    hup.setStatus("Upload in progress...");
                }

                // init data for prog memory
                flashCommand = 0x80;
                // Only bufferPos is reset here; charIndex is reset by state 0 once the greeting
                // matches.
                bufferPos = 0;
                port.setBaudRate(7);

                BootLoaderGlobals.log.showColored("Uploading new program to target device; Range: " +
                                 Integer.toHexString(range.start) + " - " +
                                 Integer.toHexString(range.end), Color.yellow);

                active = true;
                // The range is stored before the end check, because the progress maximum and the
                // later states read this.range.
                this.range = range;
                // Progress counts from range.start, matching address - range.start in appendChar.
                BootLoaderGlobals.fileManager.setDisplayMaximum(1+this.range.end-this.range.start);
                port.addListener(this);

                // reject ranges beyond the end of flash
                if(this.range.end-1>0x77ff) {
                    // An end above 0x77ff+1 aborts before any byte is sent: end 0x7800 passes,
                    // since 0x77ff is not greater than 0x77ff, while end 0x7801 fails.
                    BootLoaderGlobals.showErrorDialog(
                        BootLoaderGlobals.messages.getString("boot.error.endAdr"),
                            BootLoaderGlobals.messages.getString("error.msgTitle"),
                            6);
                    // Only the clock and active are cleared, since the timeout timer has not been
                    // started yet at this point.
                    BootLoaderGlobals.stopTimer();
                    active = false;
                    return;
                }

                // prepare flash iterator
                dataMap = range.data;
                dataIterator = dataMap.entrySet().iterator();

                // address begins at range.start, so the first block header carries range.start and
                // progress starts at 0.
                address = range.start;
                state = 0;
                BootLoaderGlobals.startTimer();
                timeoutTimer.start();
                pulseReset();
            }
        } else {
            BootLoaderGlobals.showErrorDialog(
               BootLoaderGlobals.messages.getString("boot.error.comportNA"),
                     BootLoaderGlobals.messages.getString("error.msgTitle"),
               7);
        }

        BootLoaderGlobals.log.flushToFile();
    }

    /**
     * Starts a connect session that reads the greeting, the ID and, for the mainboard, the
     * voltage, reports them to the panels and then ends through abortBoot.
     */
    public final void startConnect() {
        if (port.isOpen()) {
            Iterator i = listeners.iterator();
            HexUploadPanel hup;
            while(i.hasNext()) {
                hup = (HexUploadPanel)i.next();
                hup.setStatus("Connecting...");
            }

            // init data for prog memory
            bufferPos = 0;
            responseBuffer = new char[16];
            // Cleared so that state 7 allocates its buffer on the first ID byte.
            charIndex = 0;
            idBuffer = new char[8];
            verifyBuffer = new char[8];

            // Every session starts at baud setting 7; only state 9 changes it.
            port.setBaudRate(7);

            BootLoaderGlobals.log.showColored("Try to get ID...", Color.yellow);

            // start polling
            active = true;

            // Set flag for connecting mode
            connecting = true;

            port.addListener(this);

            state = 0;
            timeoutTimer.start();
            pulseReset();
        } else {
            BootLoaderGlobals.showErrorDialog(
               BootLoaderGlobals.messages.getString("boot.error.comportNA"),
                     BootLoaderGlobals.messages.getString("error.msgTitle"),
               7);
        }

        BootLoaderGlobals.log.flushToFile();
    }

    /**
     * Same as startConnect, but it records ledMode, so the session's last step writes the LED on
     * or off byte and pulses RTS.
     */
    public final void startLedSetting(boolean on) {
        if (port.isOpen()) {
            Iterator i = listeners.iterator();
            HexUploadPanel hup;
            while(i.hasNext()) {
                hup = (HexUploadPanel)i.next();
                hup.setStatus("Enable/Disable LEDs...");
            }

            // init data for prog memory
            bufferPos = 0;
            responseBuffer = new char[16];
            charIndex = 0;
            idBuffer = new char[8];
            verifyBuffer = new char[8];

            port.setBaudRate(7);

            if (on)
            BootLoaderGlobals.log.showColored("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control",
                                               Color.yellow);
            else
            BootLoaderGlobals.log.showColored("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control",
                                               Color.yellow);

            // start polling
            active = true;

            // Set flag for connecting mode
            ledMode = (on ? 2 : 1);
            // connecting makes this session end after the ID step, just like a plain connect.
            connecting = true;


            port.addListener(this);

            state = 0;
            timeoutTimer.start();
            pulseReset();
        } else {
            BootLoaderGlobals.showErrorDialog(
               BootLoaderGlobals.messages.getString("boot.error.comportNA"),
                     BootLoaderGlobals.messages.getString("error.msgTitle"),
               7);
        }

        BootLoaderGlobals.log.flushToFile();
    }

    // stops the running task and resets the state machine
    final void abortBoot() {
        // Shared teardown for success and failure: it stops both timers, clears the file manager's
        // active flag, drops the connecting and erasing modes and returns to state 0.
        BootLoaderGlobals.stopTimer();
        active = false;
        if (timeoutTimer.isRunning()) {
            timeoutTimer.stop();
        }
        BootLoaderGlobals.fileManager.setActive(false);

        // reset data depended
        connecting = false;
        erasing = false;

        // Reset to state 0 (pointing)
        state = 0;

        // check battery before
        if (board != null &&
            board.name.equals("RP6 Robot Base") && (voltage < 560)// 5.5 V -> low voltage warning
           ) {

            
            // The warning appears when the last board was the mainboard and the last raw voltage
            // is below 560 (about 5.56 V on the display); neither board nor voltage is cleared
            // here.
            final String warningTitle = BootLoaderGlobals.messages.getString("warning.msgTitle");
            final String message = BootLoaderGlobals.messages.getString("boot.error.batLow");

            BootLoaderGlobals.log.showColored(warningTitle + " ||| " + message, Color.YELLOW);
            BootLoaderGlobals.log.flushToFile();

            Object[] options = { BootLoaderGlobals.messages.getString("dialog.ok") };
            // With a single OK option in place of yes/no buttons, the modal dialog blocks until it
            // is dismissed.
            JOptionPane.showOptionDialog( BootLoaderGlobals.parentFrame,
                                           message,
                                           warningTitle,
                                      JOptionPane.YES_NO_OPTION,
                                      JOptionPane.WARNING_MESSAGE,
                                      null,
                                      options,
                                      options[0]
                                     );
        }

        BootLoaderGlobals.log.flushToFile();
    }




    private void completeTask() {
        // The CRC is printed as four uppercase hex digits: 0x5d7 becomes "5D7" and is padded to
        // "05D7".
        String crc = Integer.toHexString(range.crc).toUpperCase();
        while (crc.length() < 4)
        {
            crc = "0" + crc;
        }

        Iterator i = listeners.iterator();
        HexUploadPanel hup;
        while(i.hasNext()) {
            hup = (HexUploadPanel)i.next();
            // Each panel receives the summary and then its autostartAfterUpload call; the size
            // shown is range.end.
            hup.setStatus(
                "Task completed successfully!\n" +
                "Size: " + range.end + " bytes, " +
                "CRC16: 0x" + crc + "\n" +
                (range.file != null ? "File: " + range.file.getName() + "\n" : "") +
                "Time: " + BootLoaderGlobals.elapsedTime + "ms"
                );

            hup.autostartAfterUpload();
        }

        // elapsedTime was already fixed by the stopTimer call in state 4 or 6 before this method
        // ran.
        BootLoaderGlobals.stopTimer();
        if (timeoutTimer.isRunning()) {
            timeoutTimer.stop();
        }
        BootLoaderGlobals.log.showColored("Task completed successfully! Time needed: "+ BootLoaderGlobals.elapsedTime +
                         "ms", Color.green);

        // abortBoot finishes the session, including the low-battery warning.
        abortBoot();
    }


    /**
     * Sends one block frame: 0xAA, flashCommand, the address low and high bytes, 256 data bytes,
     * the CRC low and high bytes, then 0xAA. The CRC starts at 0xFFFF and covers the leading 0xAA,
     * the header and the data, but not the CRC bytes or the trailing byte. If dataIterator is
     * empty, only the leading 0xAA is sent.
     */
    private void writeBlock() {
        // write current block to uart
        int payload = 256;
        int crc = 0xffff;
        int i = 0;
        boolean eod = false;

        // First send a dummy 0xAA byte to sync to target speed

        port.writeByte(0x00AA);
        // Starting from 0xFFFF, folding in 0xAA gives 0x05D7, the CRC value before the header
        // bytes.
        crc = crc16Step((char) crc, (char) 0x00AA);


        if(dataIterator.hasNext() ) {

            Map.Entry entry = (Map.Entry) dataIterator.next();
            // eod means the entry just taken is the last one in the map; it lets the loop write
            // that entry even though hasNext is already false.
            eod = !dataIterator.hasNext();


            // The address goes out low byte first, as the inline note says, and the same order is
            // used for the CRC below.
            port.writeByte(flashCommand & 0x00FF);
                port.writeByte(address & 0x00FF);
                port.writeByte((address & 0xFF00) >> 8); // Write address LSB first
                crc = crc16Step((char) crc,(char) (flashCommand & 0x00FF));
                crc = crc16Step((char) crc,(char) (address & 0x00FF));
                crc = crc16Step((char) crc,(char) ((address & 0xFF00) >> 8)); // Calculate CRC16

            while (i < payload) {
                // Map values are written in key order, and the keys are not sent, only the block
                // address. Once the last entry is written, eod drops and the rest of the block is
                // filled with 0xFF: three remaining entries give three data bytes and 253 bytes of
                // 0xFF.
                if (dataIterator.hasNext() || eod) { // use flash value
                    crc = crc16Step((char) crc, (char) ((Integer) entry.getValue()).intValue());
                    port.writeByte(((Integer) entry.getValue()).intValue());
                    i++;
                    // A new entry is fetched only while the block still has room, so no entry is
                    // taken at a block boundary and then left unsent.
                    if (i < payload & !eod) {
                        entry = (Map.Entry) dataIterator.next();
                        if (!dataIterator.hasNext()) {
                            eod = true;
                        } else {
                            eod = false;
                        }
                    } else {
                        eod = false;
                    }
                } else { // end of data!
                    // Padding bytes enter the CRC just like data bytes, so the target's check
                    // covers the whole 256.
                    crc = crc16Step((char) crc, (char) (0xFF & 0x00FF));
                    port.writeByte(0x00FF);
                    i++;
                }
            }

            // log block address and CRC
            BootLoaderGlobals.log.appendMessage("Write 256b @" +
                                                 address + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase(),
                                                 false
                                                 );

            // i is always 256 here, so address moves by a full block even when padding filled part
            // of it; the retry in state 5 relies on this.
            address = address + i;

            // The CRC is sent low byte first, matching the address byte order.
            port.writeByte(crc & 0x00FF);
            port.writeByte((crc >> 8) & 0x00FF);

            // trailing dummy byte
            port.writeByte(0x00AA);

            port.flushOutput();
        }
    }

    /**
     * Folds one byte into a 16-bit CRC; only the low byte of c and of the intermediate value are
     * used. For example, with crc 0xFFFF and byte 0xAA: c = 0xAA^0xFF = 0x55, and c ^= c<<4 leaves
     * the low byte 0x05. Then crc = 0x0500|0xFF = 0x05FF, and the XORs with 0x05>>4 = 0 and
     * 0x05<<3 = 0x28 give 0x05D7.
     */
    public static char crc16Step(char crc, char c) {
        c = (char) ((c & 0x00FF) ^ (crc & 0x00FF));
        c = (char) (c ^ (c << 4));
        crc = (char) (((c & 0x00FF) << 8) | ((crc >> 8) & 0x00FF));

        crc = (char) (crc ^ ((c & 0x00FF) >> 4));
        crc = (char) (crc ^ ((c & 0x00FF) << 3));
        return crc;
    }


    /**
     * Pulses RTS high for about 1 ms; every start method calls it last, after state and timers are
     * set.
     */
    private void pulseReset() {
        // Use "Atmel Style" Reset (RTS)
        port.setRts(true);
        try {
            Thread.sleep(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        port.setRts(false);
    }



    /**
     * Stores the port and registers this object for its byte callbacks; the start methods register
     * it again each time they run.
     */
    public final void setPort(final HexFile comPort) {
        port = comPort;
        port.addListener(this);
    }

    /**
     * Adds a status panel unless it is null or already present, as judged by Vector.contains,
     * which uses equals.
     */
    public final void addListener(HexUploadPanel l) {
        if (l!=null) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }
}
