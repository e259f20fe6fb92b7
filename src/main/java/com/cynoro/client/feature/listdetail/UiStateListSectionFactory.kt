/*
 * Merges the archive, deletion, list and form flows into one flow of
 * ListDetailViewModel.ListSection values. combine waits until all four flows have emitted, then
 * re-emits on every emission of any of them.
 */
package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.TodoList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

private data object UiStateListSectionFactory {
    suspend operator fun invoke(
        archive: Flow<ArchiveSection>,
        deletion: Flow<ListDetailViewModel.ListDeletion>,
        list: Flow<TodoList?>,
        form: Flow<ListForm?>,
    ): Flow<ListDetailViewModel.ListSection> = combine(archive, deletion, list, form, ListDetailViewModel::ListSection)
}
