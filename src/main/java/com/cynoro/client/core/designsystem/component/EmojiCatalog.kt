/*
 * Holds a fixed catalogue of emoji, grouped into labelled categories, for picking a list icon.
 * Each category is built from space-separated text by the private helper, which also picks the
 * category's icon. The `all` view flattens `categories` again on every read, keeping category
 * order, and does not remove an emoji that appears in more than one category.
 */
package com.cynoro.client.core.designsystem.component

/**
 * Catalogue en dur des emojis proposés comme icônes de liste.
 */
object EmojiCatalog {

    /** Emoji par défaut proposé à la création d'une liste (📋). */
    const val DEFAULT = "📋"

    /** Catégories affichées dans le sélecteur, dans cet ordre. */
    val categories: List<EmojiCategory> = listOf(
        category(
            label = "Smileys",
            emojis = "😀 😃 😄 😁 😆 😅 😂 🙂 😉 😊 😇 🥰 😍 🤩 😘 😋 😛 😜 🤪 🤗 🤔 🤫 😐 😏 😌 😴 🤒 🤧 🥵 🥶 🥳 😎 🤓 🧐 😕 😮 😲 🥺 😢 😭 😱 😤 😡 🤯 💩 👻 👽 🤖",
        ),
        category(
            label = "People",
            emojis = "👋 👌 ✌️ 🤞 👍 👎 👏 🙌 🙏 💪 🧠 👀 👶 🧒 👦 👧 🧑 👨 👩 🧓 👴 👵 👮 👷 💂 🕵️ 🧑 👸 🤴 🎅 🦸 🧙 🧚 🧛 🧜 🧝 💃 🕺 👪 👫 🗣️ 👤 👥",
        ),
        category(
            label = "Animals",
            emojis = "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🦎 🐙 🦑 🦀 🐠 🐬 🐳 🦈 🐘 🦒 🦓 🐪 🐎 🐕 🐈 🐇 🐿️ 🦔",
        ),
        category(
            label = "Nature",
            emojis = "🌵 🎄 🌲 🌳 🌴 🌱 🌿 ☘️ 🍀 🍁 🍂 🍃 🌾 🌺 🌻 🌹 🌷 🌼 🌸 💐 🍄 🌰 🐚 🌍 🌙 ⭐ 🌟 ✨ ⚡ 🔥 🌈 ☀️ ⛅ ☁️ 🌧️ ⛈️ ❄️ ☃️ 🌊 💧",
        ),
        category(
            label = "Food",
            emojis = "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🥦 🥬 🥒 🌶️ 🌽 🥕 🧄 🧅 🥔 🥐 🍞 🥖 🧀 🥚 🍳 🥞 🥓 🍗 🍔 🍟 🍕 🌭 🥪 🌮 🥗 🍝 🍜 🍣 🍱 🍩 🍪 🎂 🍰 🍫 🍿 ☕ 🍵 🍺 🍷 🥤 🛒",
        ),
        category(
            label = "Activities",
            emojis = "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏉 🎱 🏓 🏸 🏒 ⛳ 🏹 🎣 🥊 🥋 ⛸️ 🎿 🏂 🏋️ 🤸 🧘 🏄 🏊 🚴 🧗 🏆 🥇 🎯 🎮 🎲 🧩 ♟️ 🎨 🎬 🎤 🎧 🎹 🥁 🎷 🎸 🎻 🎭 🎪 🎟️ 🎉 🎁 🎈",
        ),
        category(
            label = "Travel",
            emojis = "🚗 🚕 🚌 🚎 🏎️ 🚓 🚑 🚒 🚚 🚜 🚲 🛵 🏍️ 🚂 🚆 🚇 🚊 ✈️ 🛫 🚀 🛸 🚁 ⛵ 🚤 🛳️ ⚓ ⛽ 🚦 🗺️ 🗽 🗼 🏰 🏯 🏟️ 🎡 🎢 🏖️ 🏝️ 🏜️ 🏔️ ⛺ 🏠 🏡 🏢 🏥 🏦 🏨 🏪 🏫 ⛪ 🏛️ 🧳",
        ),
        category(
            label = "Objects",
            emojis = "⌚ 📱 💻 ⌨️ 🖥️ 🖨️ 🖱️ 💾 📷 📹 📺 📻 ⏰ ⌛ 🔋 🔌 💡 🔦 🕯️ 🧯 💸 💵 💳 💎 🔧 🔨 🛠️ 🔩 ⚙️ 🧰 🧲 🔑 🗝️ 🚪 🛏️ 🛋️ 🚿 🛁 🧹 🧺 🧻 🧼 🧽 🧴 💊 💉 🩺 🧸 👕 👖 👗 👟 👜 🎒 👓 ☂️ 💄 📦 ✉️ 📬 📋 📝 📁 📅 📌 📎 ✂️ 📚 📖 🔖 🖊️ ✏️ 🔍 🔒",
        ),
        category(
            label = "Symbols",
            emojis = "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 💯 ✅ ☑️ ✔️ ❌ ❗ ❓ ⚠️ 🚫 ♻️ ⭕ 🔴 🟠 🟡 🟢 🔵 🟣 ⚫ ⚪ 🟥 🟧 🟨 🟩 🟦 🟪 ⬛ ⬜ 🔶 🔷 💠 🔔 📣 💬 💭 🏁 🚩 🎌 ☮️ ☯️ ♾️ 💲 🆕 🆗 🆒 🔝",
        ),
    )

    /** Liste à plat de tous les emojis, toutes catégories confondues. */
    val all: List<String> get() = categories.flatMap { it.emojis }

    /**
     * Builds one category from space-separated emoji text, using the first remaining emoji as its
     * icon.
     */
    private fun category(label: String, emojis: String): EmojiCategory {
        // Splitting on spaces keeps multi-code-point emoji such as "✌️" as one token. The filter
        // drops empty tokens left by doubled spaces. Then distinct removes repeats within this
        // category, such as the second 🧑 in People, and keeps first-seen order.
        val list = emojis.split(' ').filter { it.isNotBlank() }.distinct()
        // first() throws NoSuchElementException when no token is left, so every call needs at
        // least one non-blank emoji.
        return EmojiCategory(label = label, icon = list.first(), emojis = list)
    }
}
