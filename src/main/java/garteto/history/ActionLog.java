/*
 * Keeps a project's undo history as an append-only binary file of records. Each record is the
 * bytes 0xaf and 0xae, a group byte, a type byte, a four-byte big-endian body length and then the
 * body. open must run before append so writes go through the shared output stream, and truncateLog
 * closes and reopens that same stream while it replaces the file. loadActionsFrom replays the undo
 * (type 13) and redo (type 12) records to rebuild the list of applied actions. loadActionsStrict
 * instead returns every decoded record and, on a bad header, rewrites the file to end at the last
 * good one.
 */
package garteto.history;

import android.content.Context;

import com.renlenex.draw.engine.Project;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.undo.AddEmptyLayerAction;
import garteto.undo.ActiveLayerAction;
import garteto.undo.BrushStrokeAction;
import garteto.undo.CanvasObjectsAction;
import garteto.undo.DuplicateLayerAction;
import garteto.undo.FloodFillAction;
import garteto.undo.ImportImageAction;
import garteto.undo.ImportItemsAction;
import garteto.undo.ImportLayersAction;
import garteto.undo.ImportPhotoAction;
import garteto.undo.IntValueAction;
import garteto.undo.MergeLayersAction;
import garteto.undo.MoveLayerAction;
import garteto.undo.NewLayerAction;
import garteto.undo.NoOpAction;
import garteto.undo.PathAction;
import garteto.undo.RedoAction;
import garteto.undo.RemoveLayerAction;
import garteto.undo.SetBlendModeAction;
import garteto.undo.SetFillColorAction;
import garteto.undo.SetLayerHiddenAction;
import garteto.undo.SetLayerLockAction;
import garteto.undo.SetOpacityAction;
import garteto.undo.StateUndoAction;
import garteto.undo.StrokeAction;
import garteto.undo.TextEditAction;
import garteto.undo.TransformAction;
import garteto.undo.UndoAction;

public class ActionLog {

    /**
     * Receives one report when loading stops at a record whose first two bytes are not 0xaf 0xae.
     * Both loaders pass 0 as the first argument and startFrom as the second, and only
     * loadActionsStrict passes real file sizes.
     */
    public interface ProgressListener {
        /**
         * @param actionCount number of actions skipped before reading
         * @param position number of actions loaded
         * @param fileSize log file size before truncation, or -1
         * @param newSize log file size after truncation, or -1
         */
        void onProgress(int readCount, int actionCount, int position, float fileSize, float newSize);
    }

    /**
     * Supplies the log file, the root folder that holds the temporary copy made by truncateLog,
     * and the imports folder some action readers need.
     */
    private final Project project;
    /**
     * Stream that append writes to. It stays null until open succeeds, and while it is null
     * writeAction writes nothing.
     */
    private DataOutputStream output;

    public ActionLog(Project project) {
        this.project = project;
    }

    /**
     * @param append whether to append to the existing log file
     */
    public void open(boolean append) {
        try {
            // With append false, the FileOutputStream empties the existing log. If opening fails,
            // output keeps whatever value it had before.
            output = new DataOutputStream(new FileOutputStream(project.getActionsFile(), append));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            // The field is not cleared after closing, so open must run again before appended
            // actions reach the file.
            if (output != null) {
                output.flush();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the actions that follow the first startFrom ones, applying the undo
     * and redo actions found in the log.
     *
     * @return list of actions up to the current undo position
     */
    public List<UndoAction> loadActionsFrom(Context context, int startFrom, ProgressListener progressListener) {
        DataInputStream input = null;
        List<UndoAction> actions = new ArrayList<>();
        // Number of entries at the front of actions that are currently applied. Entries from this
        // index on are undone and can still be redone.
        int lastRedoingPoint = 0;
        try {
            input = new DataInputStream(new FileInputStream(project.getActionsFile()));
            int positionCounter = 0;
            // Skips whole records without decoding them: four header bytes, the length, then the
            // body. A file shorter than startFrom records makes readInt throw EOFException, which
            // ends loading with an empty list.
            for (int i = 0; i < startFrom; i++) {
                positionCounter += input.skipBytes(4);
                int size = input.readInt();
                positionCounter += input.skipBytes(size);
            }

            while (true) {
                // -1 here is a clean end of file. A file cut off inside a header instead makes
                // readInt throw, and the trailing cleanup loop below is then not run.
                int separator = input.read(); // 1
                if (separator == -1) {
                    break;
                }
                int separator2 = input.read(); // 1
                // The third byte is written from getGroup(). It is used both as the action's
                // position and as the version handed to that action's reader.
                int position = input.read(); // 1
                int actionType = input.read(); // 1
                int size = input.readInt(); // 4
                if (separator == 0xaf && separator2 == 0xae) {

                    // readAction does not use size, so the stream advances only by what the
                    // action's own reader consumed, and the next header is read from there.
                    UndoAction action = readAction(context, input, size, actionType, position);
                    if (action != null) {
                        action.setPosition(position);
                    }

                    // Undo walks back from the last applied entry, past non-reversible ones, to
                    // the nearest reversible one, and moves the pointer to that entry's index so
                    // it and everything after it count as undone. Example: [R0, R1, N2] with
                    // pointer 3 checks N2, then R1, and sets the pointer to 1. If no reversible
                    // entry is found down to index 0, the pointer stays where it was.
                    if (actionType == 13 && lastRedoingPoint > 0) {
                        // undo: step back to the previous reversible action
                        UndoAction A = actions.get(lastRedoingPoint - 1);
                        int undoPoint = lastRedoingPoint;
                        while (!A.isReversible() && undoPoint > 1) {
                            undoPoint--;
                            A = actions.get(undoPoint - 1);
                        }
                        if (A.isReversible()) {
                            lastRedoingPoint = undoPoint - 1;
                        }
                    } else if (actionType == 12 && lastRedoingPoint < actions.size() && actions.size() > 0) {
                        actions.get(lastRedoingPoint).setEnabled(false);
                        lastRedoingPoint++;
                    } else if (action != null && actionType != 12 && actionType != 13) {
                        if (actionType == 21) {
                            ((TextEditAction) action).getText();
                        }

                        // When some entries are undone, a new reversible action removes every
                        // undone reversible entry, steps over the undone non-reversible ones, and
                        // then goes on the end. A non-reversible action is instead inserted at the
                        // pointer, so the undone tail stays redoable. Example: [A, B, C] with
                        // pointer 1, where B is reversible and C is not; a reversible D gives [A,
                        // C, D] with pointer 3, while a non-reversible D gives [A, D, B, C] with
                        // pointer 2.
                        if (lastRedoingPoint < actions.size()) {
                            if (action.isReversible()) {
                                while (lastRedoingPoint < actions.size()) {
                                    if (actions.get(lastRedoingPoint).isReversible()) {
                                        actions.remove(lastRedoingPoint);
                                    } else {
                                        lastRedoingPoint++;
                                    }
                                }
                                actions.add(action);
                                lastRedoingPoint++;
                            } else {
                                actions.add(lastRedoingPoint, action);
                                lastRedoingPoint++;
                            }
                        } else {
                            actions.add(action);
                            lastRedoingPoint++;
                        }
                    }
                } else {
                    // header mismatch: drop the last loaded action
                    if (!actions.isEmpty()) {
                        actions.remove(actions.size() - 1);
                    }

                    if (progressListener != null) {
                        // No truncation happens in this loader, so both size arguments are -1.
                        progressListener.onProgress(0, startFrom, actions.size(), -1, -1);
                    }

                    break;
                }
            }

            // Applies the same discard rule as for a new reversible action: undone reversible
            // entries are removed and undone non-reversible ones are kept, so the pointer ends
            // equal to the list size. This runs only when the file was read without an
            // IOException.
            while (lastRedoingPoint < actions.size()) {
                if (actions.get(lastRedoingPoint).isReversible()) {
                    actions.remove(lastRedoingPoint);
                } else {
                    lastRedoingPoint++;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no applied entries the result is an immutable empty list.
        if (lastRedoingPoint == 0) {
            return Collections.emptyList();
        }

        // Returns a view backed by actions. After an IOException the undone tail is still in the
        // list, and it is cut off here.
        return actions.subList(0, Math.min(lastRedoingPoint, actions.size()));
    }

    /**
     * Decodes only the first record in the file. It returns null when that record's header bytes
     * differ, its type is unknown, its reader fails or the file can't be read, and unlike the list
     * loaders it does not call setPosition.
     */
    public UndoAction loadLastAction(Context context) {
        UndoAction action = null;

        try (DataInputStream input = new DataInputStream(new FileInputStream(project.getActionsFile()))) {
            int separator = input.read(); // 1
            int separator2 = input.read(); // 1
            int position = input.read(); // 1
            int actionType = input.read(); // 1
            int size = input.readInt(); // 4
            if (separator == 0xaf && separator2 == 0xae) {
                action = readAction(context, input, size, actionType, position);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return action;
    }

    /**
     * Loads the actions that follow the first startFrom ones and truncates the
     * log after the last valid action.
     */
    public List<UndoAction> loadActionsStrict(Context context, int startFrom, ProgressListener progressListener) {
        DataInputStream input = null;
        List<UndoAction> actions = new ArrayList<>();
        try {
            input = new DataInputStream(new FileInputStream(project.getActionsFile()));
            int positionCounter = 0;
            // Each skipped record adds its full length, 4 header bytes plus 4 length bytes plus
            // the body, so positionCounter ends at the byte offset of the first record read.
            // Example: skipping bodies of 10 and 20 bytes gives 18 + 28 = 46.
            for (int i = 0; i < startFrom; i++) {
                positionCounter += input.skipBytes(4);
                int size = input.readInt();
                positionCounter += input.skipBytes(size);
                positionCounter += 4;
            }

            while (true) {
                int separator = input.read(); // 1
                if (separator == -1) {
                    break;
                }
                int separator2 = input.read(); // 1
                int position = input.read(); // 1
                int actionType = input.read(); // 1
                int size = input.readInt(); // 4
                // This loader does no undo or redo replay. Every decoded record is kept in file
                // order, including the undo and redo markers of types 13 and 12.
                if (separator == 0xaf && separator2 == 0xae) {
                    UndoAction action = readAction(context, input, size, actionType, position);
                    if (action != null) {
                        action.setPosition(position);
                        actions.add(action);
                    }
                } else {
                    // header mismatch: drop the last loaded action
                    if (!actions.isEmpty()) {
                        actions.remove(actions.size() - 1);
                    }

                    // The length is taken before truncateLog replaces the file.
                    float fileSize = project.getActionsFile().length();
                    // The file is rebuilt as the skipped prefix followed by the actions decoded
                    // here, re-encoded by writeAction. Everything from the bad header on is
                    // therefore gone, and the output stream is reopened for appending.
                    float newSize = truncateLog(positionCounter, actions);
                    if (progressListener != null) {
                        progressListener.onProgress(0, startFrom, actions.size(), fileSize, newSize);
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On an IOException, the actions decoded so far are returned and the file is not
        // rewritten.
        return actions;
    }

    public void append(UndoAction action) {
        // Does nothing if open has not succeeded, because writeAction skips a null stream.
        writeAction(output, action);
    }

    /**
     * Rewrites the log as its first offset bytes followed by the given actions.
     *
     * @return the new length of the log file
     */
    private float truncateLog(int offset, List<UndoAction> actions) throws IOException {
        File targetFile = new File(project.getRootFolder(), "tmp.dat");
        FileInputStream input = new FileInputStream(project.getActionsFile());
        FileOutputStream fileStream = new FileOutputStream(targetFile);
        // The prefix is copied with a single read call into a buffer of exactly offset bytes.
        byte[] buff = new byte[offset];
        input.read(buff);
        fileStream.write(buff);
        input.close();
        fileStream.flush();
        fileStream.close();
        // Reopened in append mode so the re-encoded actions follow the copied prefix.
        DataOutputStream output = new DataOutputStream(new FileOutputStream(targetFile, true));
        for (UndoAction action : actions) {
            writeAction(output, action);
        }
        output.flush();
        output.close();
        // The log's own output stream is closed before the file is deleted and the copy renamed
        // into its place. open(true) afterwards points append at the new file.
        close();
        project.getActionsFile().delete();
        targetFile.renameTo(project.getActionsFile());
        float newLength = project.getActionsFile().length();
        open(true);
        return newLength;
    }

    /**
     * Counts records by their headers without checking the 0xaf 0xae bytes or decoding any body. A
     * record cut short still counts, because the counter rises before its length is read and the
     * resulting EOFException then ends the loop.
     */
    public int countActions() {
        DataInputStream input = null;
        int counter = 0;
        try {
            input = new DataInputStream(new FileInputStream(project.getActionsFile()));

            while (input.read() != -1) {
                counter++;

                input.skipBytes(3);
                input.skipBytes(input.readInt());
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return counter;
    }

    /**
     * Maps the type byte to the matching reader, with version being the third header byte. Types
     * 5, 4, 13, 12 and 28 consume no body bytes, and an unknown type returns null without skipping
     * its body.
     */
    private UndoAction readAction(Context context, DataInputStream input, int size, int actionType, int version) {
        UndoAction undoAction;
        switch (actionType) {
            case 1:
                undoAction = BrushStrokeAction.read(input, version);
                break;
            case 26:
                undoAction = StrokeAction.read(input, version);
                break;
            case 2:
                undoAction = AddEmptyLayerAction.read(input);
                break;
            case 14:
                undoAction = ImportItemsAction.read(input, project.getImportsFolder(), version);
                break;
            case 5:
                undoAction = new DuplicateLayerAction();
                break;
            case 4:
                undoAction = MergeLayersAction.create();
                break;
            case 6:
                undoAction = SetFillColorAction.read(input);
                break;
            case 7:
                undoAction = MoveLayerAction.read(input);
                break;
            case 8:
                undoAction = RemoveLayerAction.read(input);
                break;
            case 9:
                undoAction = TransformAction.read(input);
                break;
            case 10:
                undoAction = SetBlendModeAction.read(input);
                break;
            case 11:
                undoAction = SetOpacityAction.read(input);
                break;
            case 17:
                undoAction = SetLayerLockAction.read(input);
                break;
            case 13:
                undoAction = new StateUndoAction();
                break;
            case 12:
                undoAction = new RedoAction();
                break;
            case 15:
                undoAction = CanvasObjectsAction.read(context, input);
                break;
            case 18:
                undoAction = NewLayerAction.read(input);
                break;
            case 19:
                undoAction = ImportPhotoAction.read(input, project.getImportsFolder(), version);
                break;
            case 20:
                undoAction = ActiveLayerAction.read(input);
                break;
            case 28:
                undoAction = NoOpAction.create();
                break;
            case 23:
                undoAction = FloodFillAction.read(context, input, version);
                break;
            case 25:
                undoAction = SetLayerHiddenAction.read(input);
                break;
            case 27:
                undoAction = ImportLayersAction.read(input);
                break;
            case 21:
                undoAction = TextEditAction.read(input, version);
                break;
            case 29:
                undoAction = ImportImageAction.read(input);
                break;
            case 22:
                undoAction = PathAction.read(input, version);
                break;
            case 16:
                undoAction = IntValueAction.read(input, version);
                break;
            default:
                undoAction = null;

        }
        return undoAction;
    }

    /**
     * Writes the action header and body to the given stream in one write.
     */
    private void writeAction(DataOutputStream output, UndoAction action) {
        try {
            // The record is assembled in memory so that the header, length and body reach output
            // in one write call.
            ByteArrayOutputStream actionStream = new ByteArrayOutputStream();
            DataOutputStream actionOut = new DataOutputStream(actionStream);
            if (output != null) {
                // write separator
                actionOut.write(0xaf);
                actionOut.write(0xae);
                // write group
                actionOut.write(action.getGroup());
                // write action type
                actionOut.write(action.getType());
                try {
                    // The body goes to its own buffer first so its byte count can be written ahead
                    // of it. Closing a ByteArrayOutputStream has no effect, so size() and writeTo
                    // still work after an action such as StrokeAction closes the stream it was
                    // given.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(data);
                    action.write(dataOut);
                    actionOut.writeInt(dataOut.size());
                    data.writeTo(actionOut);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                actionOut.close();
                output.write(actionStream.toByteArray());
                actionStream.flush();
                actionStream.close();
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
