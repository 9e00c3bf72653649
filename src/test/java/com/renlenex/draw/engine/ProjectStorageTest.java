/*
 * Checks Project's on-disk form under DrawEngine's projects directory. It covers listing order,
 * lookup by id, and a name and values surviving a reopen from the same directory. It also
 * round-trips a Project through a Parcel and checks where its files lie relative to its
 * directories.
 */
package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectStorageTest {
    @Before
    public void init() {
        DrawEngine.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newProjectIsListedFoundAndKeepsItsNameAndProperties() {
        Project older = new Project(new File(DrawEngine.getProjectsDir(), "older"));
        // An old modification time puts this project behind the new one in a listing that runs
        // newest first.
        older.getDirectory().setLastModified(1000);
        Project project = new Project(new File(DrawEngine.getProjectsDir(), "p1"));
        project.setName("Cat");
        project.putValue("activeColor", "-16776961");
        project.putValue("drawingMode", "2");

        List<Project> projects = DrawEngine.getProjects();
        assertEquals("p1", projects.get(0).getId());
        assertEquals("older", projects.get(1).getId());
        assertEquals(project, DrawEngine.getProject("p1"));
        // An unknown id gives null rather than a new project.
        assertNull(DrawEngine.getProject("missing"));

        Project reopened = new Project(new File(DrawEngine.getProjectsDir(), "p1"));
        assertEquals("Cat", reopened.getName());
        // Values stored with putValue read back through getProperty as well as getValue.
        assertEquals("-16776961", reopened.getProperty("activeColor"));
        assertEquals("2", reopened.getValue("drawingMode"));
        // A key that was never set reads as null.
        assertNull(reopened.getValue("paletteID"));
    }

    @Test
    public void projectSurvivesParcelAndKeepsItsFilesFromTheStaleSweep() {
        Project project = new Project(new File(DrawEngine.getProjectsDir(), "p2"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(project, 0);
        // Rewinds so the read starts at the written project.
        parcel.setDataPosition(0);
        Project copy = parcel.readParcelable(Project.class.getClassLoader());
        assertEquals("p2", copy.getId());
        // The snapshot directory equals the project directory, and the thumbnail is the project's
        // own file.
        assertEquals(project.getDirectory(), copy.getSnapshotDir());
        assertEquals(project.getFile(), copy.getThumbnailFile());
        // DrawingHistory keeps only these top-level names: the log and the data files lie inside them
        assertEquals(project.getActionsDir(), project.getActionsFile().getParentFile());
        assertTrue(project.getBrushData().getPath().startsWith(project.getResourcesDir().getPath()));
        assertTrue(project.getImportsFolder().getPath().startsWith(project.getResourcesDir().getPath()));
    }
}
