package com.lanmeto.app

val lessonStages = listOf("listen" to "Прослушать песню", "lyrics" to "Прочитать текст и перевод", "words" to "Изучить слова и фразы", "grammar" to "Разобрать грамматику", "exercises" to "Выполнить упражнения", "review" to "Пройти итоговое повторение")

fun grammarProgress(progress: LessonProgress): GrammarProgressSummary {
    // Read once so every record's due check compares against the same instant.
    val now = System.currentTimeMillis()
    // Grammar records are keyed "grammar_" plus the topic id; one record per topic, in topic
    // order.
    val records = progress.topicIds.map { progress.unified.record("grammar_$it") }
    // Fields are positional: started (mastery above 0), mastered (mastery 2), total attempts,
    // total correct, started topics now due, total mistakes, topics with any mistake.
    return GrammarProgressSummary(
        records.count { it.mastery > 0 },
        records.count { it.mastery == 2 },
        records.sumOf { it.attempts },
        records.sumOf { it.correct },
        records.count { it.mastery > 0 && it.dueMs <= now },
        records.sumOf { it.mistakes },
        records.count { it.mistakes > 0 })
}

fun getLessonKnowledge(): List<LearningItem> = CourseReferences.current.lessonKnowledge

fun getExerciseKnowledgeIds(): List<List<String>> = CourseReferences.current.exerciseKnowledgeIds

/**
 * An out-of-range index yields an empty list. Ids with no matching lesson item are dropped. Order
 * and duplicates follow the exercise's id list.
 */
fun knowledgeForExercise(index: Int): List<LearningItem> = getExerciseKnowledgeIds().getOrNull(index).orEmpty().mapNotNull { id -> getLessonKnowledge().firstOrNull { it.id == id } }

// Indices of lyric lines that contain one of the item's word forms or its phrase.
fun songLineReferences(item: LearningItem, lyrics: List<String>): List<Int> {
    // Ids listed in neither table get no forms and no phrase, so they match no line.
    val word = when (item.id) {
        "sonreir" -> listOf("sonríes")
        "respuesta" -> listOf("respuestas")
        "buscar" -> listOf("busco")
        "contar" -> listOf("contar")
        "entrar" -> listOf("entrar")
        "hablar" -> listOf("hablar")
        "entenderse" -> listOf("entendemos")
        "seguir" -> listOf("seguir")
        "tiempo" -> listOf("tiempo")
        "verdad" -> listOf("verdad")
        "querer_inf" -> listOf("quiero", "quieres", "quiere", "queremos", "quieren")
        "duda" -> listOf("dudas")
        "razon" -> listOf("razón")
        "sueno" -> listOf("sueños")
        "escuchar" -> listOf("escuchar")
        "ser" -> listOf("soy", "eres", "es", "somos", "son")
        "ser_estar" -> listOf("soy", "eres", "somos", "estás", "está", "estamos", "estoy")
        "estar" -> listOf("estoy", "estás", "está", "estamos", "están")
        "tener" -> listOf("tengo", "tienes", "tiene", "tenemos", "tienen")
        "hacer" -> listOf("hacer", "hago", "haces", "hace", "hacemos")
        "decir" -> listOf("decir", "digo", "dices", "dice", "decimos", "dicen")
        "ir" -> listOf("ir", "voy", "vas", "va", "vamos", "van")
        "dar" -> listOf("dar", "doy", "das", "da", "damos", "dan")
        "ver" -> listOf("ver", "veo", "ves", "ve")
        "saber" -> listOf("sé", "sabes", "sabe", "sabemos", "saben")
        "querer" -> listOf("quiero", "quieres", "quiere", "queremos", "quieren")
        "parecer" -> listOf("parece")
        "saber_que" -> listOf("sé", "sabes", "sabemos", "qué")
        "encontrar" -> listOf("encontrarás")
        "vivir" -> listOf("vivir")
        "pensar" -> listOf("pienso")
        "aprender" -> listOf("aprender")
        "conmigo" -> listOf("conmigo")
        "cambiar" -> listOf("cambiar")
        "pronombres" -> listOf("me", "te", "nos")
        "futuro" -> listOf("encontrarás", "vendrá")
        "presente" -> listOf("pienso", "pensamos")
        else -> emptyList()
    }
    val phrase = when (item.id) {
        "tener_razon" -> "tener razón"
        "una_vez_mas" -> "una vez más"
        "tener_tiempo" -> "tengo tiempo"
        "tener_dudas" -> "tienes dudas"
        "ir_bien" -> "ir bien"
        "no_siempre" -> "no siempre"
        "lo_que" -> "lo que"
        "a_veces" -> "a veces"
        "no_esta_mal" -> "no está mal"
        "por_cumplir" -> "por cumplir"
        "no_se" -> "no sé qué"
        "si_presente" -> "si me pierdo"
        "que_vendra" -> "qué vendrá"
        "te_quiero_contar" -> "te quiero contar"
        "al_inf" -> "al entrar"
        "hacer_planes" -> "hacemos planes"
        "decir_verdad" -> "digo la verdad"
        "reflexivo" -> "te pierdes"
        "relativo_que" -> "que mañana"
        "poder_inf" -> "pueden cambiar"
        else -> null
    }
    return lyrics.indices.filter { index ->
        val line = lyrics[index].lowercase()
        // Forms match whole letter runs only, so "es" does not match inside "estoy".
        val words = Regex("\\p{L}+").findAll(line).map { it.value }.toSet()
        // Phrases are plain substrings, so they can match across or inside longer words.
        word.any { it in words } || (phrase != null && line.contains(phrase))
    }
}
