/*
 * A Resettable view that takes an Exercise, a state listener and a flag for showing the good
 * answer on correction. It exposes its rating through SheetRating.
 */
package app.promise;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;

public interface ExerciseView extends Resettable {
    void setExerciseStateChangeListener(ExerciseStateListener listener);
    void setDisplayGoodAnswerOnCorrection(boolean val);
    void setExercise(Exercise exercise);
    SheetRating getRatingView();
    class SheetRating{
        public final CopySheet.Sheet sheet;
        /**
         * Reads the sheet only once, here. The counts below go through sheet.getRating() on every
         * call, so they reflect the rating at the time of the call.
         */
        public SheetRating(Exercise exercise) {
            this.sheet = exercise.getSheet();
        }
        public int getExpectedSuccessCount(){
            return sheet.getRating().getExpectedSuccessCount();
        }
        public int getSuccessCount(){
            return sheet.getRating().getSuccessCount();
        }
    }
}
