/*
 * Runs LiveCutVideoTrackSplitterUnit on the FCP7 XML in stubs/livecut.xml and checks the Structure
 * it outputs, with fatal overridden to collect its messages in the fatal list. The path and list
 * helpers walk the Structures that UnitRunner.readStructure builds, where repeated elements become
 * lists. The run helper executes the unit, requires it to fire, and checks the input still holds a
 * single track.
 */
package oncore.units.livecut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensabex.core.UnitRunner;
import com.fensabex.core.workflow.model.Structure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LiveCutVideoTrackSplitterUnitTest {

    final List<String> fatal = new ArrayList<>();

    final LiveCutVideoTrackSplitterUnit unit = new LiveCutVideoTrackSplitterUnit() {
        @Override
        public void fatal(String _message) {
            fatal.add(_message);
        }
    };

    /**
     * Each key but the last must lead to a Structure: a missing key gives null, and the next step
     * then throws, while a list member throws ClassCastException.
     */
    static Structure path(Structure _structure, String... _keys) {
        for (String key : _keys) {
            _structure = (Structure) _structure.getMemberWithKey(key);
        }
        return _structure;
    }

    @SuppressWarnings("unchecked")
    static List<Structure> list(Structure _structure, String _key) {
        return (List<Structure>) _structure.getMemberWithKey(_key);
    }

    Structure run(boolean _omitMulticlipBin) throws Exception {
        Structure input = UnitRunner.readStructure(new File("stubs/livecut.xml"));
        unit.inputSourceXML.set(input);
        unit.inputOmitMulticlipBin.set(_omitMulticlipBin);
        unit.execute(null);
        assertTrue(unit.takeOutputTrigger());
        // The cast in path would throw if the input's track had become a list, so this shows the
        // unit added no tracks to its input.
        assertTrue(path(input, "xmeml", "project", "children", "sequence", "media", "video", "track") != null,
                   "the input keeps its one track");
        return unit.outputTargetXML.get();
    }

    @Test
    void makesOneTrackPerAngleWithThatAnglesClips() throws Exception {
        Structure output = run(false);
        // Two angles give two tracks.
        List<Structure> tracks = list(path(output, "xmeml", "project", "children", "sequence", "media", "video"), "track");
        assertEquals(2, tracks.size());
        List<String> starts = new ArrayList<>();
        for (Structure track : tracks) {
            assertEquals(true, track.getMemberWithKey("enabled"));
            assertEquals(false, track.getMemberWithKey("locked"));
            for (Structure clip : list(track, "clipitem")) {
                starts.add(clip.getMemberWithKey("name") + "@" + clip.getMemberWithKey("start"));
            }
        }
        // Clips are collected track by track: Cam A's two clips start at 0 and 250 on the first
        // track, and Cam B's one starts at 100 on the second.
        assertEquals(List.of("Cam A@0", "Cam A@250", "Cam B@100"), starts);
        assertEquals(2, list(path(output, "xmeml", "project", "children", "bin", "children"), "clip").size());
    }

    @Test
    void omitMulticlipBinRemovesOnlyTheMulticlipClip() throws Exception {
        // list casts, so the one remaining clip must still be held in a list rather than unwrapped
        // into a Structure.
        List<Structure> clips = list(path(run(true), "xmeml", "project", "children", "bin", "children"), "clip");
        assertEquals(1, clips.size());
        assertEquals("Cam A", clips.get(0).getMemberWithKey("name"));
    }

    @Test
    void inputThatIsNotALiveCutProjectGivesTheError() throws Exception {
        // pom.xml parses as XML but lacks the xmeml layout, so the unit must not fire, must leave
        // outputTargetXML null and must report exactly one fatal message.
        unit.inputSourceXML.set(UnitRunner.readStructure(new File("pom.xml")));
        unit.execute(null);
        assertFalse(unit.takeOutputTrigger());
        assertNull(unit.outputTargetXML.get());
        assertEquals(List.of("Input XML is not a valid or original LiveCut FCP7 XML."), fatal);
    }
}
