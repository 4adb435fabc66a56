/*
 * Drives the SMSMe MIDlet through MicroEmulator's headless display as a user would, and checks the
 * files it writes in the working directory. The @Before method starts the emulator only when no
 * MIDlet is running, so every test shares one static MIDlet and text box until the Exit test
 * destroys them. Tests call type to make the text box current and fill it, then pick to fire a
 * command, or choose to fire it and wait for the Alert it raises. writeMidi, notes and unpack
 * build MIDI input and decode the MIDI and .smo output, so expected values are computed rather
 * than stored as fixtures.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs SMSMe in MicroEmulator's headless mode, in surefire's working directory (target/storage),
 * and uses it as its user does: type into the text box, pick a command, read the alert.
 */
public class SMSMeTest {

    // the .smo header: signature, status, SMS centre, SUBMIT, reference, destination, PID, DCS (flash), validity
    private static final byte[] HEAD = {0x0B, 0x0B, 0, 0, 0, 0x07, 0x07, (byte) 0x91, 0x26, 0, 0, 0, 0, 0, 0x11, 0, 0, 0, (byte) 0xF0, (byte) 0xA7};

    /**
     * Static because JUnit makes a new instance for each test method, and the running MIDlet and
     * its text box must carry over between them.
     */
    private static MIDlet midlet;
    private static TextBox textBox;

    @Before
    public void start() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) == null) { // first, and again after Exit
            Headless.main(new String[] {"SMSMe"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // The cast only succeeds if the text box appears within waitFor's polling time.
            textBox = (TextBox) waitFor(TextBox.class);
        }
    }

    /**
     * Looked up on every call so that it follows the new MIDlet after a restart.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // the display switches after the call that sets it returns
    private static Displayable waitFor(Class type) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, and on timeout returns
        // whatever is current rather than throwing, so a caller's cast fails instead.
        for (int i = 0; i < 500 && !type.isInstance(display().getCurrent()); i++) {
            Thread.sleep(10);
        }
        return display().getCurrent();
    }

    private static void type(String text) throws Exception {
        // Brings the text box back in front of any Alert left by the previous command before the
        // text is set.
        display().setCurrent(textBox);
        waitFor(TextBox.class);
        textBox.setString(text);
    }

    // the current screen's command with this label, found as the emulator's menu finds it
    private static Command command(String label) {
        // Returns the first command whose label matches, or null; startsWithTitleAndAllCommands
        // checks for that null with assertNotNull.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    private static void pick(String label) {
        // The command goes straight to the listener with the current screen and nothing waits
        // here, so any screen change is checked by the caller.
        display().commandAction(command(label), display().getCurrent());
    }

    private static String choose(String label) throws Exception {
        pick(label);
        return ((Alert) waitFor(Alert.class)).getString();
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(name).toPath());
    }

    private static void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(name).toPath(), bytes);
    }

    // the i-th value of the given bits, packed low bits first from f[from]
    private static int unpack(byte[] f, int from, int bits, int i) {
        // Value i starts at bit i*bits from f[from]. Two bytes are read so that a value may cross
        // a byte boundary, which limits bits to 9 and needs f[at + 1] to exist. Example: bits 7, i
        // 2: bit 14, so at is from + 1 and the shift is 6.
        int at = from + i * bits / 8;
        return (((f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8) >> (i * bits % 8)) & ((1 << bits) - 1);
    }

    // a type-1 MIDI file, division 480: a 100-byte text, so that the first track is longer than 127 bytes,
    // then a quarter C, an eighth E and a half G, 3 ticks apart; then a second track
    private static void writeMidi(String name) throws Exception {
        // With 480 ticks per quarter, the lengths 480, 240 and 960 below are a quarter, an eighth
        // and a half.
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new MetaMessage(1, new byte[100], 100), 0));
        int[][] notes = {{60, 0, 480}, {64, 483, 723}, {67, 726, 1686}};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i][0], 100), notes[i][1]));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i][0], 0), notes[i][2]));
        }
        // Writing type 1 keeps this note in a second track, and notes reads only the first.
        sequence.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 72, 100), 0));
        MidiSystem.write(sequence, 1, new File(name));
    }

    // "pitch@start+length" of each note of a MIDI file, at its own division
    private static String notes(String name) throws Exception {
        Sequence sequence = MidiSystem.getSequence(new File(name));
        Track track = sequence.getTracks()[0];
        String s = sequence.getResolution() + ":";
        long start = 0;
        for (int i = 0; i < track.size(); i++) {
            if (track.get(i).getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) track.get(i).getMessage();
                // A NOTE_ON with velocity 0 also ends a note. Only one start is kept, so
                // overlapping notes would be misreported. Example: "96: 60@0+96" is resolution 96
                // and pitch 60 lasting 96 ticks from tick 0.
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
                    start = track.get(i).getTick();
                } else {
                    s += " " + m.getData1() + "@" + start + "+" + (track.get(i).getTick() - start);
                }
            }
        }
        return s;
    }

    @Test
    public void startsWithTitleAndAllCommands() throws Exception {
        // Makes the text box current so that its commands are the ones inspected.
        type("");
        assertEquals("SMSMe", textBox.getTitle());
        String[] labels = {"SaveAsFlashSMO", "FlashThisSMO", "MIDtoSMO", "SMItoMID", "RenameToIR", "Info", "Exit"};
        for (int i = 0; i < labels.length; i++) {
            assertNotNull(labels[i], command(labels[i]));
        }
    }

    @Test
    public void infoShowsAboutTextOrCharacterTable() throws Exception {
        type("hello");
        assertTrue(choose("Info").startsWith("SMSMe by SampleDev v1.2"));
        // The same command answers differently depending on the typed text.
        type("ascii");
        assertTrue(choose("Info").indexOf(" 65:A 66:B ") > 0);
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        type("");
        pick("Exit");
        // A null context makes the next @Before start the emulator again.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void saveAsFlashSMOWritesTheTextAsFlashMessage() throws Exception {
        new File("FlashSMS.smo").delete();
        type("");
        // pick rather than choose, because no Alert is awaited for empty text, and no file may
        // result from it.
        pick("SaveAsFlashSMO");
        assertFalse(new File("FlashSMS.smo").exists());

        String text = "Meet me at the station";
        type(text);
        assertEquals("OK. Success to process file FlashSMS.smo", choose("SaveAsFlashSMO"));
        byte[] f = read("FlashSMS.smo");
        // 20 header bytes, a count byte and 22 characters of 7 bits, that is 154 bits in 20 bytes,
        // from byte 21. So bytes 41 to 180 must all be 0xFF.
        assertEquals(181, f.length);
        assertArrayEquals(HEAD, Arrays.copyOf(f, 20));
        assertEquals(22, f[20]);
        for (int i = 0; i < text.length(); i++) {
            assertEquals(text.charAt(i), (char) unpack(f, 21, 7, i));
        }
        for (int i = 21 + (text.length() * 7 + 7) / 8; i < f.length; i++) {
            assertEquals(-1, f[i]);
        }
    }

    @Test
    public void flashThisSMOSetsTheFlashClassOnly() throws Exception {
        byte[] smo = new byte[181];
        for (int i = 0; i < smo.length; i++) {
            // A distinct pattern makes any change outside byte 18 show in the final comparison.
            smo[i] = (byte) (i * 7);
        }
        smo[18] = 0;
        write("plain.smo", smo);
        type("plain.smo");
        assertEquals("OK. Success to process file plain.smo", choose("FlashThisSMO"));
        smo[18] = (byte) 0xF0;
        assertArrayEquals(smo, read("plain.smo"));
    }

    @Test
    public void flashThisSMORefusesMissingOrOtherFiles() throws Exception {
        type("missing.smo");
        assertEquals("File is not found in the storage directory", choose("FlashThisSMO"));
        // One byte short of the 181 that plain.smo was accepted with.
        write("short.smo", new byte[180]);
        type("short.smo");
        assertEquals("short.smo has invalid format for FlashThisSMO", choose("FlashThisSMO"));
    }

    @Test
    public void midToSMOConvertsTheMelody() throws Exception {
        writeMidi("tune.mid");
        // Typed without an extension: tune.mid is read and tune.smo written.
        type("tune");
        assertEquals("OK. Success to process file tune.smo", choose("MIDtoSMO"));
        byte[] f = read("tune.smo");
        assertEquals(181, f.length);
        assertArrayEquals(HEAD, Arrays.copyOf(f, 20));
        assertEquals((byte) 160, f[20]);
        assertEquals(1, f[21]);
        assertEquals(3, f[22]);
        for (int i = 0; i < 4; i++) {
            // The name is stored as 5-bit letter offsets from 'a', after the three bytes above.
            assertEquals("tune".charAt(i), (char) ('a' + unpack(f, 23, 5, i)));
        }
        assertEquals(27, unpack(f, 23, 5, 4)); // padding
        int[][] notes = {{60, 3}, {64, 2}, {67, 4}}; // pitch, duration code: quarter, eighth, half
        for (int i = 0; i < notes.length; i++) {
            // The 3-tick gaps leave no entries, so the three notes are adjacent from byte 32. The
            // duration code is split between the top two bits of the note byte and bit i of byte
            // 146. Example: half = 4 = binary 100, so the top bits are 0 and bit 2 of f[146] is
            // set.
            assertEquals(notes[i][0] - 36, f[32 + i] & 0x3F);
            assertEquals(notes[i][1], (f[32 + i] & 0xFF) >> 6 | (f[146] >> i & 1) << 2);
        }
    }

    @Test
    public void midToSMORefusesMissingOrOtherFiles() throws Exception {
        type("nothing");
        assertEquals("File is not found in the storage directory", choose("MIDtoSMO"));
        write("text.mid", "This is not a MIDI file".getBytes());
        type("text");
        assertEquals("Not a valid MIDI file", choose("MIDtoSMO"));
    }

    @Test
    public void smiToMIDConvertsAnSMOBack() throws Exception {
        writeMidi("song.mid");
        type("song");
        choose("MIDtoSMO");
        // Deleted so that the MIDI read next can only come from SMItoMID.
        new File("song.mid").delete();
        type("song");
        assertEquals("OK. Success to process file song.mid", choose("SMItoMID"));
        // Converted back at 96 ticks per quarter, with the notes back to back because the gaps
        // were dropped.
        assertEquals("96: 60@0+96 64@96+48 67@144+192", notes("song.mid"));
    }

    @Test
    public void smiToMIDNamesAReceivedMessageByItsTimeStamp() throws Exception {
        writeMidi("beep.mid");
        type("beep");
        choose("MIDtoSMO");
        byte[] smi = new byte[181];
        byte[] stamp = {0x62, 0x21, 0x52, (byte) 0x90, 0x03, 0, 0}; // 26-12-25 09:30:00, BCD low nibble first
        // In the .smi, .smo bytes sit 11 further on: its byte 20 lands at 31, its count at 33 and
        // its first note at 43.
        System.arraycopy(stamp, 0, smi, 24, 7);
        byte[] smo = read("beep.smo");
        System.arraycopy(smo, 20, smi, 31, 150); // UDL and melody
        smi[33] = 5; // an eighth and a quarter rest before the three notes
        // Pitch value 62 with duration codes 2 and 3 forms the two rests named above, moving the
        // notes to bytes 45 to 47.
        smi[43] = (byte) (62 | 2 << 6);
        smi[44] = (byte) (62 | 3 << 6);
        System.arraycopy(smo, 32, smi, 45, 3);
        // Shifting by two moves each note's third duration bit to its new index 2 to 4 and leaves
        // the rests' bits 0.
        smi[157] = (byte) (smo[146] << 2);
        write("inbox.smi", smi);
        type("inbox");
        assertEquals("OK. Success to process file beep_251226_09.mid", choose("SMItoMID"));
        // The rests last 48 + 96 = 144 ticks, so the first note starts at 144.
        assertEquals("96: 60@144+96 64@240+48 67@288+192", notes("beep_251226_09.mid"));
    }

    @Test
    public void smiToMIDRefusesMissingOrOtherFiles() throws Exception {
        type("nowhere");
        assertEquals("File is not found in the storage directory", choose("SMItoMID"));
        write("small.smi", new byte[100]);
        type("small");
        assertEquals("small.smi has invalid format for SMItoMID", choose("SMItoMID"));
    }

    @Test
    public void renameToIRTogglesTheSuffix() throws Exception {
        byte[] bytes = "some bytes".getBytes();
        write("pic.smo", bytes);
        type("pic.smo");
        assertEquals("pic.smo renamed to pic.smo.txt", choose("RenameToIR"));
        assertFalse(new File("pic.smo").exists());
        assertArrayEquals(bytes, read("pic.smo.txt"));
        // The same typed name finds the .txt file and strips the suffix again.
        type("pic.smo");
        assertEquals("pic.smo.txt renamed to pic.smo", choose("RenameToIR"));
        assertArrayEquals(bytes, read("pic.smo"));
    }

    @Test
    public void renameToIRFailsOnAMissingFile() throws Exception {
        type("absent.smo");
        // For a missing file the message ends in a space with no name after it.
        assertEquals("Error processing file ", choose("RenameToIR"));
    }
}
