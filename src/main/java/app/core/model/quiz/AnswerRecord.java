/*
 * Immutable record of one question's outcome: the question text, the chosen and correct answer
 * texts, and two flags. It implements Parcelable so that a list of records can travel in an Intent
 * extra, as Navigator.openScoreCard does. The receiving screen rebuilds the records through
 * CREATOR.
 */
package app.core.model.quiz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answered or skipped question, handed to the score card screens.
 */
public class AnswerRecord implements Parcelable {

    private final String question;
    private final String selected;
    private final String correct;
    private final boolean isCorrect;
    private final boolean isSkipped;

    public AnswerRecord(String question, String selected, String correct, boolean isCorrect,
                        boolean isSkipped) {
        this.question = question;
        this.selected = selected;
        this.correct = correct;
        this.isCorrect = isCorrect;
        this.isSkipped = isSkipped;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    protected AnswerRecord(Parcel in) {
        question = in.readString();
        selected = in.readString();
        correct = in.readString();
        // Each flag travels as one byte, 1 for true and 0 for false. Any nonzero byte reads back
        // as true.
        isCorrect = in.readByte() != 0;
        isSkipped = in.readByte() != 0;
    }

    public static final Creator<AnswerRecord> CREATOR = new Creator<AnswerRecord>() {
        @Override
        public AnswerRecord createFromParcel(Parcel in) {
            return new AnswerRecord(in);
        }

        @Override
        public AnswerRecord[] newArray(int size) {
            return new AnswerRecord[size];
        }
    };

    public String getQuestion() {
        return question;
    }

    public String getSelected() {
        return selected;
    }

    public String getCorrect() {
        return correct;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(selected);
        dest.writeString(correct);
        dest.writeByte((byte) (isCorrect ? 1 : 0));
        dest.writeByte((byte) (isSkipped ? 1 : 0));
    }
}
