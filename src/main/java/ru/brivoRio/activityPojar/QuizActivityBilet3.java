/*
 * Inherits all quiz behaviour from QuizActivityBilet2; only the questionsFile asset path differs.
 */
package ru.brivoRio.activityPojar;

/**
 * Ticket 3: the ticket 2 screen over its own questions.
 */
public class QuizActivityBilet3 extends QuizActivityBilet2 {

    @Override
    protected String questionsFile() {
        return "json/quiz/question_b3.json";
    }
}
