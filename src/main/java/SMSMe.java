import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A few utilities for SMS files: flash .smo files, MIDI to .smo, .smi to MIDI and renaming.
 */
public class SMSMe extends MIDlet implements CommandListener {

    static String header = "SMSMe";

    private Display display;
    private TextBox textBox;
    private Command cmMIDtoSMO;
    private Command cmSaveAsFlashSMO;
    private Command cmFlashThisSMO;
    private Command cmSMItoMID;
    private Command cmRenameToIR;
    private Command cmInfo;
    private Command cmExit;
    private Alert alert;
    // index 0: the floor under the shortest note; 1..8: the eight duration codes,
    // 1/32 up to four wholes, in MIDI ticks at 96 a quarter note
    private static int[] durations = {0, 12, 24, 48, 96, 192, 384, 768, 1536};

    private static byte maxDurationIndex = (byte) (durations.length - 1);
    private static int division = 0;

    public SMSMe() {
        textBox = new TextBox(SMSMe.header, "", 160, TextField.ANY);
        cmMIDtoSMO = new Command("MIDtoSMO", Command.SCREEN, 6);
        cmSaveAsFlashSMO = new Command("SaveAsFlashSMO", Command.SCREEN, 0);
        cmFlashThisSMO = new Command("FlashThisSMO", Command.SCREEN, 1);
        cmSMItoMID = new Command("SMItoMID", Command.SCREEN, 2);
        cmRenameToIR = new Command("RenameToIR", Command.SCREEN, 3);

        cmInfo = new Command("Info", Command.SCREEN, 4);
        cmExit = new Command("Exit", Command.SCREEN, 5);
        alert = new Alert(SMSMe.header);

        display = Display.getDisplay(this);
    }

    protected void startApp() {

        textBox.addCommand(cmExit);
        textBox.addCommand(cmInfo);
        textBox.addCommand(cmMIDtoSMO);
        textBox.addCommand(cmFlashThisSMO);
        textBox.addCommand(cmSaveAsFlashSMO);
        textBox.addCommand(cmRenameToIR);
        textBox.addCommand(cmSMItoMID);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    public static int[] getValue(byte ch[], int i, int end) {
        int v = 0;
        int[] ret = {0, 0};

        while (i < end) {
            int k = ch[i++];

            if (k < 0) {
                k += 256;
            }

            v = (v << 7) | (k & 0x007F);

            if (i >= end || k < 0x80) {
                ret[0] = i;
                ret[1] = v;
                break;
            }
        }

        return ret;
    }

    public static int getDelay(int _time) {
        char i = 0;
        int deltaTime = _time * 96 / division;

        while (deltaTime > durations[i] && i < maxDurationIndex) {
            i++;
        }

        if (i > 0 && durations[i] - deltaTime > deltaTime - durations[i - 1]) {
            i--;
        }

        return i - 1;
    }

    public void commandAction(Command c, Displayable d) {
        String s = "";
        if (c == cmExit) {
            destroyApp(true);
            return;
        }
        if (c == cmInfo) {
            if (textBox.getString().indexOf("ascii") >= 0) {
                s = "";
                for (int i = 0; i <= 255; i++) {
                    s += i + ":" + (char) i + " ";
                }
            } else {
                s = "SMSMe by SampleDev v1.2\n\nDo some usefull thing about SMS\n\nSaveAsFlashSMO: save text as a Flash .smo file named FlashSMS.smo\n\nFlashThisSMO: modify existing .smo file to be a Flash ones\n\nMIDtoSMO: convert .mid ringtone file to .smo SMS file\n\nSMItoMID: convert .smi file to ringtone .mid format\n\nRenameToIR: rename a filename (use for transfer it via IrDA)\n\nInfo: this screen\nExit: quit from this utility\n\nSalam,\nSample Developer\nJakarta-Indonesia";
            }
        } else if (c == cmSMItoMID) {
            int fd;

            // Open the location field and use its string as a filename.
            String name = textBox.getString() + ".smi";
            int q = 0; // 1 when the first file name was not found
            if (File.exists(name) < 0) {
                q = 1;
                name = textBox.getString() + ".smo";
            }

            if (File.exists(name) < 0) { // not found
                s = stErrNotFound;
            } else {

                try {
                    s = "";
                    fd = file.open(name);

                    int fs = file.length(fd); // get the file size
                    byte a[] = new byte[fs]; // create a buffer to hold contents
                    // read contents into buffer
                    file.read(fd, a, 0, fs);
                    file.close(fd);

                    if (fs == 181) {
                        s = "createMID";
                        byte[] r = doSMItoMID(a, q);

                        s = "saveMID";
                        // stTmp holds the output file name built by doSMItoMID
                        if (File.exists(stTmp) >= 0) {
                            File.delete(stTmp);
                        }
                        fd = file.open(stTmp);
                        file.write(fd, r, 0, r.length);
                        file.close(fd);
                        s = stOK + stTmp;
                        textBox.setString("");
                    } else {
                        s = name + stInvalid + "SMItoMID";
                    }
                } catch (Exception ex) {
                    s = ex.toString() + "\n" + s;
                }
            }
        } else if (c == cmMIDtoSMO) {
            int fd;

            // Open the location field and use its string as a filename.
            String name = textBox.getString() + ".mid";
            if (File.exists(name) < 0) { // not found
                s = stErrNotFound;
            } else {

                try {
                    s = "openMID";
                    fd = file.open(name);

                    int fs = file.length(fd); // get the file size
                    byte a[] = new byte[fs]; // create a buffer to hold contents
                    // read contents into buffer
                    file.read(fd, a, 0, fs);
                    file.close(fd);

                    if (!(a[0] == 77 && a[1] == 84 && a[2] == 104 && a[3] == 100 && a[4] == 0 && a[5] == 0 && a[6] == 0 && a[7] == 6 && a[9] < 2)) {
                        alert.setString("Not a valid MIDI file");
                        display.setCurrent(alert);
                        return;
                    }
                    s = "createSMO";
                    byte r[] = doMIDtoSMO(name, a);

                    // save the result under the name typed in the text box
                    String target = textBox.getString();
                    target = target.replace(' ', '_');
                    target = target.replace('.', '_');
                    target = target + ".smo";
                    s = "";
                    if (File.exists(target) >= 0) {
                        File.delete(target);
                    }

                    fd = file.open(target);
                    file.write(fd, r, 0, r.length); // write to stream
                    file.close(fd);
                    s = stOK + target; // for textBox info
                    textBox.setString("");
                } catch (Exception ex) {
                    s = ex.toString() + "\n" + s + ":" + stTmp;
                }
            }
        } 
        else if (c == cmFlashThisSMO) {
            int fd;

            // Open the location field and use its string as a filename.
            String name = textBox.getString();
            if (File.exists(name) < 0) { // not found
                s = stErrNotFound;
            } else {

                try {
                    fd = file.open(name);
                    byte[] a;

                    // get the file size
                    int fs = file.length(fd);
                    if (fs == 181) {
                        // create buffer to hold contents
                        a = new byte[fs];

                        // read contents into buffer
                        file.read(fd, a, 0, fs);
                        a[18] = (byte) 240; // mark the message as flash
                        file.seek(fd, 0); // move back to the start of file for writing
                        file.write(fd, a, 0, fs);
                        s = stOK + name; // for textBox info
                        textBox.setString("");
                    } else {
                        s = name + stInvalid + "FlashThisSMO";
                    }

                    file.close(fd);

                } catch (Exception ex) {
                    s = stErrFile + name;
                }
            }
        } else if (c == cmSaveAsFlashSMO) {
            s = textBox.getString();
            if (s.length() == 0) {
                return;
            }

            byte[] buf = new byte[181];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) 255;
            } //everything is xFF value

            System.arraycopy(SMO_HEAD, 0, buf, 0, SMO_HEAD.length);

            int q = s.length();

            byte[] t = s.getBytes();
            byte[] res = makeString(t, q, (byte) 7);

            System.arraycopy(res, 0, buf, 21, res.length);
            buf[20] = (byte) q; //length attached

            try {
                s = "FlashSMS.smo";

                int fd = file.open(s);

                file.write(fd, buf, 0, buf.length); // write to stream

                s = stOK + s; // for textBox info
                textBox.setString("");

                file.close(fd);
            } catch (Exception ex) {
                s = stErrFile;
            }
        } else if (c == cmRenameToIR) {
            // Rename a file, e.g. to transfer it via IrDA
            String name = textBox.getString();
            if (name.length() == 0) {
                return;
            }

            String target;
            if (File.exists(name) < 0) {
                target = name;
                name = target + ".txt";
            } else {
                target = name + ".txt";
            }

            try {
                File.rename(name, target);
                s = name + " renamed to " + target;

            } catch (Exception ex) {
                s = stErrFile;
            }
        }

        if (s != "") {
            alert.setString(s);
            display.setCurrent(alert);
        }


    }

    public static byte[] doMIDtoSMO(String s, byte[] a) {

        byte[] ret;

        int[] p = {0, 0};
        int fs = a.length;
        int count = 0;

        ret = new byte[181];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) 85;
        }

        System.arraycopy(SMO_HEAD, 0, ret, 0, SMO_HEAD.length);

        ret[20] = (byte) 160;
        ret[21] = (byte) 1;
        String s2 = s.substring(0, s.length() - 4);

        // pack the first 12 letters of the name as 5-bit codes
        int q = 23;
        int b = 0;
        ret[q] = 0;
        for (int i = 0; i < 12; i++) {
            char letter;
            if (i >= s2.length()) {
                letter = '|';
            } else {
                letter = (char) (s2.charAt(i) | 32);
                if (letter < 'a' || letter > 'z') {
                    letter = '{';
                }
            }

            int c = ((letter - 'a') & 0x1F) << b;

            ret[q] |= c & 0xff;
            b += 5;
            if (b > 8) {
                q++;
                ret[q] = (byte) (c >> 8);
                b -= 8;
            }
        }

        // the division: ticks per quarter note
        division = ((a[12] & 0xFF) << 8) + (a[13] & 0xFF);

        int ii = 32;
        int qq = ii + MAX_TONE;

        ret[qq] = 0; //Duration Flag

        char status = '\0'; // running status

        // track size from the "MTrk" chunk header
        int trackSize = ((a[18] & 0xFF) << 24) + ((a[19] & 0xFF) << 16) + ((a[20] & 0xFF) << 8) +
                (a[21] & 0xFF);
        int i = 22;
        int end = i + trackSize;
        if (end > fs) {
            end = fs;
        }

        char tone = noTone;

        // Read the track data
        while (i < end && count < MAX_TONE) {

            // Get the delay value from a variable-length value
            p = getValue(a, i, end);
            i = p[0];
            int v0 = p[1]; // delay value

            if (v0 > 0) {
                if (tone != noTone) {

                    int v = getDelay(v0);

                    if (v >= 0) {
                        if (count < MAX_TONE) {
                            ret[ii++] = (byte) ((tone & 0x3F) | ((v & 0x03) << 6));
                            ret[qq] |= ((v & 0x07) >> 2) << (count & 7);
                            if ((count & 7) == 7) {
                                qq++;
                                ret[qq] = 0;
                            }
                            count++;
                        }
                        if (count >= MAX_TONE) {
                            break;
                        }
                    }
                }
                tone = noTone;
            }

            // Check if event data is valid or not
            if (i >= end) {
                break;
            }

            // Event code detection
            int ev = a[i];
            if (ev < 0) {
                ev += 256;
            }
            if (ev < 0x80) // status byte is omitted
            {
                ev = status; // use old running status
            } else {
                i++; // a new status byte was defined
            }
            // i points to first parameter byte of event
            if (ev >= 0xF0 && ev <= 0xFF) {
                if (ev == 0xFF) {
                    i++;
                }
                // skip sysex / meta event data
                p = getValue(a, i, end);
                i = p[0] + p[1];
            } else if (ev >= 0xC0 && ev <= 0xDF) {
                i++; // skip 1 param byte
            } else if (ev >= 0xA0 && ev <= 0xBF) {
                i += 2; // skip 2 param bytes
            } else if (ev >= 0xE0 && ev <= 0xEF) {
                i += 2; // skip 2 param bytes
            } else if (ev >= 0x80 && ev <= 0x9F) {
                // note on / note off
                int v1, v = 0;
                if (i < end - 1) {
                    v = a[i + 1];
                    if (v < 0) {
                        v += 256;
                    }
                }
                // Note On with a velocity above 0 starts a tone, anything else is a pause
                if (ev >= 0x90 && v > 0) {
                    v1 = (char) a[i];
                    if (v1 <= 36) {
                        v1 = 36;
                    }
                    if (v1 >= 93) {
                        v1 = 93;
                    }
                    tone = (char) (v1 - 36);
                } else {
                    tone = pause;
                }
                i += 2; // skip 2 param bytes
            }
            status = (char) ev; // save event code for running status
        } // while
        ret[22] = (byte) count;

        return ret;

    }


    // .smo: the signature, then an unsent SIM SMS record (status 0x07), the SMS centre
    // +620000000000 (a placeholder), SMS-SUBMIT 0x11, reference 0, no destination,
    // PID 0, DCS 0xF0 (flash, 7-bit), validity 0xA7 (24 hours); the UDL follows at 20
    private static final byte[] SMO_HEAD = {0x0B, 0x0B, 0, 0, 0, 0x07,
            0x07, (byte) 0x91, 0x26, 0, 0, 0, 0, 0, 0x11, 0, 0, 0, (byte) 0xF0, (byte) 0xA7};

    // MIDI file header: format 0, one track, 96 ticks a quarter note; then the track
    // chunk, whose length doSMItoMID writes
    private static char[] MID_HEADER = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 0};
    
    private static int MAX_TONE = 114;

    private static char noTone = '?', pause = (char) (noTone - 1);
    private File file = new File();
    private static String stTmp = "";
    //strings
    private static String stErrNotFound = "File is not found in the storage directory",
            stErrFile = "Error processing file ",
            stInvalid = " has invalid format for ",
            stOK = "OK. Success to process file ";

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public static byte[] doSMItoMID(byte a[], int q) {
        String s = "";
        for (int i = 0; i < MID_HEADER.length; i++) {
            s += MID_HEADER[i];
        }

        String sa = "\u0090"; // Note On status, then running status
        int offset;
        if (q == 1) {
            offset = -11;
        } else {
            offset = 0;
        }
        int notePos = 43 + offset;
        int count = 0;
        char noteCount = (char) a[33 + offset];
        int flagPos = notePos + MAX_TONE;
        int rest = 0; // pending rest length
        int duration = 0;
        int flags = (char) a[flagPos];
        while (count < noteCount) {
            count++;
            int n = a[notePos++];
            if (n < 0) {
                n += 256;
            }
            byte tone = (byte) (n & 0x3F);
            byte durIndex = (byte) (n >> 6 | (flags & 1) << 2);
            flags >>= 1;
            // a new flag byte every 8 notes
            if ((count & 7) == 0) {
                flagPos++;
                flags = a[flagPos];
                if (flags < 0) {
                    flags += 256;
                }
            }
            duration = durations[durIndex + 1];
            if (tone <= 58) {
                byte note = (byte) (tone + 36);
                s = s + MIDVal(rest) + sa
                        + (char) note + '\u007f' + MIDVal(duration) + (char) note + '\0';
                rest = 0;
                sa = "";
                continue;
            }
            // values above 58 are rests
            rest += duration;
        }

        // decode the 5-bit packed name into stTmp
        stTmp = "";
        byte bits = 0;
        int pos = 34 + offset;
        int end = pos + 8;
        int acc = 0;
        while (pos < end) {
            if (bits < 5) {
                int k = a[pos++];
                if (k < 0) {
                    k += 256;
                }
                acc |= k << bits;
                bits += 8;
            }
            char ch = (char) ((acc & 0x1F) + 97);
            if (ch == '{') {
                ch = '_';
            } else if (ch == '|') {
                break;
            }
            stTmp = stTmp + ch;
            bits -= 5;
            acc >>= 5;
        }
        if (q == 0) {
            stTmp = stTmp + "_" + getByte(a[26]) + getByte(a[25]) + getByte(a[24]) + "_" + getByte(a[27]);
        }
        stTmp = stTmp + ".mid";

        byte[] r = (s + MIDVal(duration) + '\u00ff' + '/' + '\0').getBytes();
        // the track length: the bytes after the header
        r[MID_HEADER.length - 2] = (byte) ((r.length - MID_HEADER.length) >> 8);
        r[MID_HEADER.length - 1] = (byte) (r.length - MID_HEADER.length);
        return r;
    }

    public static String getByte(byte c) {
        int first;
        char r0, r4;

        first = c;
        if (first < 0) {
            first += 256;
        }
        r0 = (char) ((first & 0x0F) + '0');
        r4 = (char) ((first >> 4) + '0');
        if (r0 > '9') {
            r0 = (char) (r0 + 7);
        }
        if (r4 > '9') {
            r4 = (char) (r4 + 7);
        }
        return r0 + "" + r4;
    }

    public static String MIDVal(int v) {
        String s = "";
        if (v <= 127) {
            s = "" + (char) v;

        } else {
            s = "" + (char) (128 | (v >> 7)) + (char) (v & 127);

        }
        return s;
    }

    // packs each character into b bits, starting with the low bits
    public static byte[] makeString(byte s[], int length, byte b) {
        if (length == 0) {
            return null;
        }

        byte[] result = new byte[(length + 1) * b / 8];
        char mask = (new char[] {0, 1, 3, 7, 15, 31, 63, 127, 255})[b];

        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) 85;
        }

        int bLen = 0;
        int iSrc = 0;
        int iDes = 0;
        result[0] = 0;

        while (iSrc < length) {
            int k = (s[iSrc++] & mask) << bLen;
            result[iDes] |= k & 0xFF;

            bLen = bLen + b;
            if (bLen > 8) {
                iDes++;
                result[iDes] = (byte) (k >> 8);
                bLen = bLen - 8;
            }
        }

        return result;

    }

}
