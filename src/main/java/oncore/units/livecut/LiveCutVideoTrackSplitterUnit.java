/*
 * Splits a LiveCut FCP7 project, held as a nested Structure tree, into one video track per
 * multiclip angle. execute runs processXML, which copies the input and walks xmeml, project,
 * children, sequence, media, video and track to reach the clip items. It reads the angle names
 * from the first clip item's multiclip and groups the clip items whose name equals each angle name
 * into a new track structure. When the omit flag is set, the bin clip named "Multiclip" is removed
 * before the copy is sent to the output port. Any exception along the way ends the unit with a
 * fatal invalid-XML message.
 */
package oncore.units.livecut;

import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Structure;
import com.fensabex.core.workflow.model.UnitCategory;
import com.fensabex.core.workflow.model.UnitPlugin;
import com.fensabex.core.workflow.model.UnitPluginImpl;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.PortDoc;
import com.fensabex.core.workflow.model.port.StructurePort;
import com.fensabex.core.workflow.model.port.UnitDoc;
import com.fensabex.core.workflow.model.port.param.BooleanPortParam;
import com.fensabex.core.workflow.model.port.param.StructurePortParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

@UnitPluginImpl(
        name = "LiveCut Video Track Splitter",
        uid = 1627425174967936117L,
        version = "1.0")
@UnitDoc(
        doc =
                "Takes LiveCut FCP7 XML data as input, and creates separate video tracks for each ingest channel, " +
                        "reassigning each clip to the corresponding video track. The output XML contains a complete FCP7 project " +
                        "XML. If \"Omit Multiclip Bin\" is set to true, the output XML does not contain a Multiclip Bin, " +
                        "further reducing the final output XML size.")
public class LiveCutVideoTrackSplitterUnit extends UnitPlugin implements Serializable {
	
	/**
	 * Same value as the uid in the plugin annotation.
	 */
	static final long serialVersionUID = 1627425174967936117L;

	// Error message
	private static final String ERR_INVALID_XML = "Input XML is not a valid or original LiveCut FCP7 XML.";
	// FCP7 XML Constants
	private static final String KEY_XMEML = "xmeml";
    private static final String KEY_PROJECT = "project";
    private static final String KEY_CHILDREN = "children";
    private static final String KEY_MEDIA = "media";
    private static final String KEY_VIDEO = "video";
    private static final String KEY_TRACK = "track";
    private static final String KEY_CLIPITEM = "clipitem";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_CLIP = "clip";
    /**
     * Compared against a clip's "name" member, not used as a key.
     */
    private static final String KEY_MULTICLIP_BIN = "Multiclip";
    private static final String KEY_MULTICLIP = "multiclip";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LOCKED = "locked";
	// Logging messages
    private static final String MSG_MULTICLIP_BIN_REMOVED = "Multiclip Bin removed!";
    private static final String MSG_NEW_TRACKS = "Number of new tracks will be: ";
    /**
     * The %s receives the angle name that the new track is built for.
     */
    private static final String MSG_NEW_TRACK = "New Track (%s) will contain: ";
	private static final String MSG_CLIP = "     Clip #";

    // INPUT SOURCE XML
    @PortDoc(doc = "Input LiveCut FCP7 Project XML")
    @StructurePortParam(isInput = true, name = "Input XML", uid = "sxml")
    public StructurePort inputSourceXML;

    /**
     * When true, processXML removes the first bin clip named "Multiclip".
     */
    @PortDoc(doc = "Omit Multiclip Bin information in output XML")
    @BooleanPortParam(isInput = true, name = "Omit Multiclip Bin", uid = "omcb")
    public BooleanPort inputOmitMulticlipBin;

    // OUTPUT TARGET XML
    @PortDoc(doc = "Output LiveCut FCP7 Project XML")
    @StructurePortParam(isOutput = true, name = "Output XML", uid = "txml")
    public StructurePort outputTargetXML;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.JUST_SUITE };
	}

	@Override
	public void execute(Workflow _workflow) {
	    // Any exception in processXML lands in the catch, such as a ClassCastException from an
	    // unexpected member type or an IndexOutOfBoundsException from an empty clip list;
	    // setDefaultOutputTrigger runs only after the output has been set.
	    try {
            processXML();
            setDefaultOutputTrigger();

        } catch (Exception ignored) {
	        fatal(ERR_INVALID_XML);
        }
	}

    private void processXML() {
	    // All later edits, the added tracks and the removed bin clip, are made on this copy, and
	    // the copy is what goes to the output.
	    Structure projectStruct = new Structure();
	    projectStruct.copyFromDeep(inputSourceXML.get());
        Structure xmeml = getStructure(projectStruct, KEY_XMEML);
        Structure project = getStructure(xmeml, KEY_PROJECT);
        Structure projectChildren = getStructure(project, KEY_CHILDREN);
        Structure sequence = getStructure(projectChildren, KEY_SEQUENCE);
        Structure media = getStructure(sequence, KEY_MEDIA);
        Structure video = getStructure(media, KEY_VIDEO);
        // Only the single structure under the first "track" key is read as the source of clip
        // items.
        Structure track = getStructure(video, KEY_TRACK);
        List<Structure> clipItems = getArray(track, KEY_CLIPITEM);
        // The angles of the first clip item's multiclip define the new tracks; for example, three
        // angles named A, B and C give three tracks, in that order.
        String[] newTracks = getMultiTrackCount(clipItems.get(0));

        Logging.info(MSG_NEW_TRACKS + newTracks.length);

        Collection<Structure> newOutputTracks = new ArrayList<>();

        // Matching is exact string equality, so a clip item whose name matches no angle ends up in
        // none of the new tracks.
        for (int i = 0; i < newTracks.length; i++) {
            Logging.info(String.format(MSG_NEW_TRACK, newTracks[i]));

            Collection<Structure> trackClips = new ArrayList<>();

            for (int j = 0; j < clipItems.size(); j++) {
                if (clipMatchesTrackName(clipItems.get(j), newTracks[i])) {
                    // Logs the clip's index in the source clip list, not its position in the new
                    // track.
                    Logging.info(MSG_CLIP + j);
                    trackClips.add(clipItems.get(j));
                }
            }

            Structure outputTrack = new Structure();

            for (int j = 0; j < trackClips.size(); j++) {
                outputTrack.addMember(KEY_CLIPITEM, trackClips);
            }

            // Each new track is marked enabled and unlocked.
            outputTrack.addMember(KEY_ENABLED, true);
            outputTrack.addMember(KEY_LOCKED, false);
            newOutputTracks.add(outputTrack);
        }

        // The new tracks are added under the same "track" key of the video structure the clips
        // were read from.
        video.addMember(KEY_TRACK, newOutputTracks);

        if (inputOmitMulticlipBin.get()) {
            // The bin is read from the same project children structure as the sequence, then its
            // children's "clip" list is searched.
            Structure bin = getStructure(projectChildren, "bin");
            Structure binChildren = getStructure(bin, KEY_CHILDREN);
            List<Structure> clipArray = getArray(binChildren, KEY_CLIP);

            // break stops after the first match, so only one "Multiclip" entry is removed and the
            // index shift caused by removal never affects the loop.
            for (int i = 0; i < clipArray.size(); i++) {
                Structure clip = clipArray.get(i);
                if (Objects.equals(clip.getMemberWithKey("name"), KEY_MULTICLIP_BIN)) {
                    Logging.info(MSG_MULTICLIP_BIN_REMOVED);
                    clipArray.remove(i);
                    break;
                }
            }
        }

        outputTargetXML.set(projectStruct);
    }

    /**
     * Retrieves a Structure from a parent Structure, given a key to the child Structure.
     */
    private static Structure getStructure(Structure struct, String key) {
	    // A member that is not a Structure raises a ClassCastException, which execute turns into
	    // the fatal error.
	    return (Structure) struct.getMemberWithKey(key);
    }

    /**
     * Retrieves a List of Structure elements from a parent Structure, given a key to the children Structure array.
     */
    private static List<Structure> getArray(Structure struct, String key) {
	    // The cast is unchecked, so element types are only checked when an element is later used
	    // as a Structure.
	    return (List<Structure>) struct.getMemberWithKey(key);
    }

    /**
     * Takes the first ClipItem in an array of ClipItems, and returns an array of each Multiclip Angle value. This is used
     * to determine the number of video tracks in the output XML.
     */
    private static String[] getMultiTrackCount(Structure clipItem) {
	    // Angle names come from the path clipItem, multiclip, angle list, clip, name.
	    Structure multiClip = getStructure(clipItem, KEY_MULTICLIP);
	    List<Structure> angles = getArray(multiClip, "angle");
        String[] tracks = new String[angles.size()];

        for (int i = 0; i < angles.size(); i++) {
            Structure clip = getStructure(angles.get(i), KEY_CLIP);
            // The array has one entry per angle, in the order of the angle list.
            tracks[i] = (String) clip.getMemberWithKey("name");
        }

        return tracks;
    }

    /**
     * Given a ClipItem and a Track name, this function returns true if the clip's name is equal to the track's name.
     * This is used to reassign ClipItems to the new video tracks.
     */
    private static boolean clipMatchesTrackName(Structure clipItem, String trackName) {
	    // Objects.equals lets a clip item with no name match only a null track name instead of
	    // throwing.
	    String name = (String) clipItem.getMemberWithKey("name");
	    return Objects.equals(name, trackName);
    }
}
