/*
 * Holds one quiz question with its answer texts, the index of the right answer in that list, and
 * background resource names parallel to the answers, in the form QuizAdapter consumes. The lists
 * are kept by reference, not copied.
 */
package app.core.model.quiz;

import java.util.ArrayList;

/**
 * A quiz question, its answers, the index of the correct one and each answer's background name.
 */
public class Question {

    private final String question;
    private final ArrayList<String> answers;
    private final int correctAnswer;
    private final ArrayList<String> backgrounds;

    public Question(String question, ArrayList<String> answers, int correctAnswer,
                    ArrayList<String> backgrounds) {
        this.question = question;
        this.answers = answers;
        this.correctAnswer = correctAnswer;
        this.backgrounds = backgrounds;
    }

    public String getQuestion() {
        return question;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }

    public ArrayList<String> getBackgrounds() {
        return backgrounds;
    }
}
