/*
 * Persists per-song practice choices and answer drafts as strings in LearningStorage under
 * prefixed keys. Filter and goal reads fall back to "all" for unknown values, and submit saves the
 * draft marked submitted.
 */
package com.lanmeto.app

class SongPracticeStore(
    private val storage: LearningStorage,
    private val account: () -> String = { "" }
) {
    fun selectedSongId() = storage.get("selected-song")
    fun selectSong(id: String) = storage.put("selected-song", id)

    fun filter(songId: String) = storage.get("filter:$songId")
        ?.takeIf { it in setOf("all", "phrases", "tests") } ?: "all"
    fun setFilter(songId: String, value: String) = storage.put("filter:$songId", value)

    fun goal(songId: String) = storage.get("goal:$songId")
        ?.takeIf { it in practiceGoals } ?: "all"
    fun setGoal(songId: String, value: String) {
        require(value in practiceGoals)
        storage.put("goal:$songId", value)
    }
    // Cursors are stored per filter, so each filter resumes at its own task.
    fun cursor(songId: String, filter: String) = storage.get("cursor:$songId:$filter")
    fun setCursor(songId: String, filter: String, taskId: String) = storage.put("cursor:$songId:$filter", taskId)

    private fun draftKey(task: SongPracticeTask, mode: String): String {
        // Tasks with a cloudFingerprint get account-scoped keys, e.g. lessonIds {b,a} for account
        // u1 gives prefix account:u1:a,b:.
        val accountScope = if (task.cloudFingerprint != null) {
            "account:${account()}:${task.lessonIds.sorted().joinToString(",")}:"
        } else {
            ""
        }
        return "${accountScope}draft:${task.id}:${task.signature}:$mode"
    }

    fun draft(task: SongPracticeTask, mode: String) = PracticeDraft.parse(storage.get(draftKey(task, mode)))
    fun save(task: SongPracticeTask, mode: String, draft: PracticeDraft) = storage.put(draftKey(task, mode), draft.json())

    fun submit(
        task: SongPracticeTask,
        mode: String,
        correct: Boolean,
        record: (Boolean) -> Unit
    ): PracticeDraft {
        val current = draft(task, mode)
        // Submitted drafts or blank answers return unchanged, without recording or saving, so
        // repeated submits never count twice.
        if (current.submitted || current.answer.isBlank()) return current
        // Revealed answers and gap mode are saved as submitted but not credited.
        val shouldRecord = !current.revealed && mode != "gap"
        if (shouldRecord) record(correct)
        return current.copy(submitted = true, correct = correct, credited = shouldRecord).also { save(task, mode, it) }
    }
}
