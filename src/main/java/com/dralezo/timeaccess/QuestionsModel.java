/*
 * Holds one FAQ entry as Gson fills it from the keys below. Values come only from parsing, and a
 * key missing from the reply leaves its field null.
 */
package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one FAQ question and its answer.
 */
public class QuestionsModel {

    @SerializedName("question_id")
    private String questionId;
    @SerializedName("question")
    private String question;
    @SerializedName("answer")
    private String answer;

    public String getQuestionId() { return questionId; }

    public String getQuestion() { return question; }

    public String getAnswer() { return answer; }
}
