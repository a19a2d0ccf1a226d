/*
 * Draws one lazy-list row with a filter button, a flashcard launcher and an overflow menu that
 * exports a PDF. The class keeps no state of its own: every click writes to state holders or a
 * launcher the caller passes in. The caller reads those values to decide which sheet, flashcard
 * view or menu is shown.
 */
package com.lanmeto.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toolbar row of the vocabulary list: filters, flashcards and the actions menu.
internal class CourseVocabularyActionsItem(
    private val filtersOpen: MutableState<Boolean>,
    private val flashcards: MutableState<Boolean>,
    private val revealMeaning: MutableState<Boolean>,
    private val cardIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val flashcardListState: LazyListState,
    private val activeFilters: Int,
    private val actionsOpen: MutableState<Boolean>,
    private val savePdf: ManagedActivityResultLauncher<String, Uri?>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be called where that
     * scope is the receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = { filtersOpen.value = true }) {
                // activeFilters is a plain Int fixed at construction, so the label changes only
                // when a new instance is built; for example, 0 shows "Filtros" and 3 shows
                // "Filtros (3)".
                Text(if (activeFilters > 0) "Filtros ($activeFilters)" else "Filtros")
            }
            // weight(1f) gives this button whatever width is left after the filter button and the
            // menu icon.
            TextButton(
                onClick = { launchFlashcards(flashcards, revealMeaning, cardIndex, flashcardListState) },
                modifier = Modifier.weight(1f)
            ) {
                Text("Tarjetas")
            }
            Box {
                IconButton(onClick = { actionsOpen.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Acciones")
                }
                // Visibility depends only on actionsOpen, and a dismiss outside the menu sets it
                // back to false.
                DropdownMenu(
                    expanded = actionsOpen.value,
                    onDismissRequest = { actionsOpen.value = false }
                ) {
                    // Closes the menu before launching, so it is not still open when the
                    // launcher's result comes back; "vocabulario.pdf" is the string passed as the
                    // launcher's input.
                    DropdownMenuItem(
                        text = { Text("Exportar PDF") },
                        onClick = {
                            actionsOpen.value = false
                            savePdf.launch("vocabulario.pdf")
                        }
                    )
                }
            }
        }
    }
    /**
     * These parameters shadow the same-named properties, and the only call passes those same
     * properties, so the effect is the same.
     */
    private fun launchFlashcards(
        flashcards: MutableState<Boolean>,
        revealMeaning: MutableState<Boolean>,
        cardIndex: MutableIntState,
        flashcardListState: LazyListState
    ) {
        flashcards.value = true
        // Each session starts at card 0 with the meaning hidden, wherever the previous session
        // stopped.
        revealMeaning.value = false
        cardIndex.intValue = 0
        // scrollToItem suspends, so it runs in the injected scope; the state changes above take
        // effect at once, and the scroll finishes later.
        scope.launch { flashcardListState.scrollToItem(0) }
    }
}
