package de.rendavia.mticket.view.dateslider;

import de.rendavia.mticket.model.messages.Semester;

import java.util.List;

/**
 * Supplies the semesters of one semester type to a {@link DateSliderController} of a semester
 * ticket.
 */
public interface SemesterProvider {

    /**
     * @param semesterType the semester type id of the chosen university
     * @return the semesters of that type; the controller sorts the list in place
     */
    List<Semester> getSemesters(int semesterType);
}
