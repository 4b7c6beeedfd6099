package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one entry of client/FAQ "parent_categories": a category and its questions.
 */
public class QuestionCategoryModel {

    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("questions")
    private List<QuestionsModel> questions;

    public String getCategoryId() { return categoryId; }

    public String getCategoryName() { return categoryName; }

    public List<QuestionsModel> getQuestions() { return questions; }
}
