/*
 * Plain data holders for a downloaded course reference: CourseReferenceData gathers every parsed
 * collection together with the revision and SHA-256 digest it was checked against, and
 * LearningItem is one row of lesson knowledge.
 */
package com.lanmeto.app

/**
 * Every field has an empty default, so CourseReferenceData() is a placeholder with revision 0,
 * which CourseReferences.ready reports as not ready.
 */
data class CourseReferenceData(
    val revision: Int = 0,
    val sha256: String = "",
    val lessonKnowledge: List<LearningItem> = emptyList(),
    val exerciseKnowledgeIds: List<List<String>> = emptyList(),
    val tenseTransformations: List<TenseTransformation> = emptyList(),
    val errorTopics: List<ErrorTopic> = emptyList(),
    val livingPhrases: List<LivingPhrase> = emptyList(),
    val grammarTopics: List<GrammarTopic> = emptyList(),
    val verbTranslations: Map<String, String> = emptyMap(),
    val verbPastAndFuture: Map<String, Map<String, String>> = emptyMap(),
    val verbPresent: Map<String, String> = emptyMap(),
    val grammarExamQuestions: List<GrammarExamQuestion> = emptyList(),
    val extraPracticeVariants: Map<String, List<PracticeVariant>> = emptyMap(),
    val sharedPatterns: List<SharedPattern> = emptyList(),
    val additionalExamQuestions: List<GrammarExamQuestion> = emptyList(),
    val coreVocabulary: Map<String, List<String>> = emptyMap(),
    val wordGuides: Map<String, WordGuide> = emptyMap(),
    val topicOneLiners: Map<String, String> = emptyMap(),
    val topicCues: Map<String, String> = emptyMap()
)

/**
 * Entries in exerciseKnowledgeIds must match this id.
 */
data class LearningItem(
    val id: String,
    val category: String,
    val title: String,
    val meaning: String,
    val example: String,
    val note: String
)
