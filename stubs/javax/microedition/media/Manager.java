/*
 * Stand-in for the phone's sound device: replaces MicroEmulator's Manager on the class path. Its
 * players follow MIDP's player states and play MIDI silently for the length of the sequence.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        try {
            return new SilentPlayer(MidiSystem.getSequence(stream).getMicrosecondLength() / 1000L, type);
        } catch (InvalidMidiDataException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
