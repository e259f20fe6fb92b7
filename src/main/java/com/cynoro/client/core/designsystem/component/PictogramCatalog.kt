/*
 * Holds a fixed, in-memory set of pictograms, sorted into eight named categories, and lets callers
 * get a pictogram back from its string key. The full category list is built once, when the object
 * is first used. An index keyed by each pictogram's key is then derived from that list, so lookups
 * never walk the categories. Callers can read `categories` to show or browse the whole set in its
 * declared order. They can also pass a stored key to `find`, which returns the matching pictogram,
 * or null when the key is null or not in the catalog.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Agriculture
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.Anchor
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Attractions
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BakeryDining
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.Blender
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.BreakfastDining
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Cabin
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Castle
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Chair
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Church
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.CoffeeMaker
import androidx.compose.material.icons.outlined.Compost
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Cookie
import androidx.compose.material.icons.outlined.Cottage
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Crib
import androidx.compose.material.icons.outlined.Deck
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.DinnerDining
import androidx.compose.material.icons.outlined.DirectionsBike
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.DownhillSkiing
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Egg
import androidx.compose.material.icons.outlined.Elderly
import androidx.compose.material.icons.outlined.ElectricScooter
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.EmojiFoodBeverage
import androidx.compose.material.icons.outlined.EvStation
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Fastfood
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Fence
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.FormatPaint
import androidx.compose.material.icons.outlined.Garage
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Healing
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Hive
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Icecream
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.Kayaking
import androidx.compose.material.icons.outlined.KebabDining
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.LocalBar
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.LocalLibrary
import androidx.compose.material.icons.outlined.LocalParking
import androidx.compose.material.icons.outlined.LocalPizza
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocalTaxi
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Microwave
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Museum
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Nature
import androidx.compose.material.icons.outlined.NightsStay
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OutdoorGrill
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Piano
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Plumbing
import androidx.compose.material.icons.outlined.Pool
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.RamenDining
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.RiceBowl
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Rowing
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.SetMeal
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Shower
import androidx.compose.material.icons.outlined.Skateboarding
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Snowboarding
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.SportsBar
import androidx.compose.material.icons.outlined.SportsBaseball
import androidx.compose.material.icons.outlined.SportsBasketball
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.SportsFootball
import androidx.compose.material.icons.outlined.SportsGolf
import androidx.compose.material.icons.outlined.SportsMartialArts
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.SportsTennis
import androidx.compose.material.icons.outlined.SportsVolleyball
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Subway
import androidx.compose.material.icons.outlined.Surfing
import androidx.compose.material.icons.outlined.Tapas
import androidx.compose.material.icons.outlined.Task
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Thunderstorm
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Toys
import androidx.compose.material.icons.outlined.Train
import androidx.compose.material.icons.outlined.Tram
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material.icons.outlined.TwoWheeler
import androidx.compose.material.icons.outlined.Vaccines
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.Water
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.Weekend
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material.icons.outlined.WineBar
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.material.icons.outlined.Bookmark

/**
 * The built-in pictogram catalog, grouped into categories; each pictogram
 * pairs an outlined icon with an emoji fallback.
 */
object PictogramCatalog {
    /**
     * Each entry passes three values to Pictogram in order: the lookup key, an outlined Material
     * icon and an emoji fallback. The key strings are what `find` matches, so a stored key only
     * resolves while an entry with that exact spelling stays here. Renaming or removing a key
     * makes `find` return null for anything already saved under it. Emoji can repeat across
     * entries, for example "🏡" for deck, fence and cottage, or "☕" for coffee_maker and
     * local_cafe, because lookup never uses them. Building this list reads every listed
     * Icons.Outlined property on first access to the object.
     */
    val categories: List<PictogramCategory> = listOf(
        PictogramCategory(
            "Home",
            listOf(
                Pictogram("home", Icons.Outlined.Home, "🏠"),
                Pictogram("bed", Icons.Outlined.Bed, "🛏️"),
                Pictogram("weekend", Icons.Outlined.Weekend, "🛋️"),
                Pictogram("chair", Icons.Outlined.Chair, "🪑"),
                Pictogram("kitchen", Icons.Outlined.Kitchen, "🍽️"),
                Pictogram("bathtub", Icons.Outlined.Bathtub, "🛁"),
                Pictogram("shower", Icons.Outlined.Shower, "🚿"),
                Pictogram("local_laundry_service", Icons.Outlined.LocalLaundryService, "🧺"),
                Pictogram("cleaning_services", Icons.Outlined.CleaningServices, "🧹"),
                Pictogram("yard", Icons.Outlined.Yard, "🌳"),
                Pictogram("deck", Icons.Outlined.Deck, "🏡"),
                Pictogram("garage", Icons.Outlined.Garage, "🚗"),
                Pictogram("lightbulb", Icons.Outlined.Lightbulb, "💡"),
                Pictogram("key", Icons.Outlined.Key, "🔑"),
                Pictogram("door_front", Icons.Outlined.DoorFront, "🚪"),
                Pictogram("blender", Icons.Outlined.Blender, "🍹"),
                Pictogram("microwave", Icons.Outlined.Microwave, "🍲"),
                Pictogram("coffee_maker", Icons.Outlined.CoffeeMaker, "☕"),
                Pictogram("crib", Icons.Outlined.Crib, "👶"),
                Pictogram("toys", Icons.Outlined.Toys, "🧸"),
                Pictogram("pets", Icons.Outlined.Pets, "🐾"),
                Pictogram("plumbing", Icons.Outlined.Plumbing, "🔧"),
                Pictogram("handyman", Icons.Outlined.Handyman, "🛠️"),
                Pictogram("construction", Icons.Outlined.Construction, "🚧"),
                Pictogram("format_paint", Icons.Outlined.FormatPaint, "🖌️"),
                Pictogram("fence", Icons.Outlined.Fence, "🏡"),
                Pictogram("checkroom", Icons.Outlined.Checkroom, "👕"),
            ),
        ),
        PictogramCategory(
            "Food",
            listOf(
                Pictogram("shopping_cart", Icons.Outlined.ShoppingCart, "🛒"),
                Pictogram("shopping_basket", Icons.Outlined.ShoppingBasket, "🧺"),
                Pictogram("restaurant", Icons.Outlined.Restaurant, "🍴"),
                Pictogram("restaurant_menu", Icons.Outlined.RestaurantMenu, "📜"),
                Pictogram("local_pizza", Icons.Outlined.LocalPizza, "🍕"),
                Pictogram("fastfood", Icons.Outlined.Fastfood, "🍔"),
                Pictogram("local_cafe", Icons.Outlined.LocalCafe, "☕"),
                Pictogram("emoji_food_beverage", Icons.Outlined.EmojiFoodBeverage, "🍵"),
                Pictogram("local_bar", Icons.Outlined.LocalBar, "🍸"),
                Pictogram("wine_bar", Icons.Outlined.WineBar, "🍷"),
                Pictogram("sports_bar", Icons.Outlined.SportsBar, "🍺"),
                Pictogram("icecream", Icons.Outlined.Icecream, "🍦"),
                Pictogram("cake", Icons.Outlined.Cake, "🎂"),
                Pictogram("cookie", Icons.Outlined.Cookie, "🍪"),
                Pictogram("bakery_dining", Icons.Outlined.BakeryDining, "🥐"),
                Pictogram("breakfast_dining", Icons.Outlined.BreakfastDining, "🍞"),
                Pictogram("lunch_dining", Icons.Outlined.LunchDining, "🥪"),
                Pictogram("dinner_dining", Icons.Outlined.DinnerDining, "🍝"),
                Pictogram("ramen_dining", Icons.Outlined.RamenDining, "🍜"),
                Pictogram("set_meal", Icons.Outlined.SetMeal, "🍱"),
                Pictogram("egg", Icons.Outlined.Egg, "🥚"),
                Pictogram("kebab_dining", Icons.Outlined.KebabDining, "🥙"),
                Pictogram("tapas", Icons.Outlined.Tapas, "🍢"),
                Pictogram("rice_bowl", Icons.Outlined.RiceBowl, "🍚"),
                Pictogram("soup_kitchen", Icons.Outlined.SoupKitchen, "🥣"),
                Pictogram("outdoor_grill", Icons.Outlined.OutdoorGrill, "🍖"),
                Pictogram("local_drink", Icons.Outlined.LocalDrink, "🥤"),
            ),
        ),
        PictogramCategory(
            "Activities",
            listOf(
                Pictogram("sports_soccer", Icons.Outlined.SportsSoccer, "⚽"),
                Pictogram("sports_basketball", Icons.Outlined.SportsBasketball, "🏀"),
                Pictogram("sports_tennis", Icons.Outlined.SportsTennis, "🎾"),
                Pictogram("sports_esports", Icons.Outlined.SportsEsports, "🎮"),
                Pictogram("sports_golf", Icons.Outlined.SportsGolf, "⛳"),
                Pictogram("sports_baseball", Icons.Outlined.SportsBaseball, "⚾"),
                Pictogram("sports_volleyball", Icons.Outlined.SportsVolleyball, "🏐"),
                Pictogram("sports_football", Icons.Outlined.SportsFootball, "🏈"),
                Pictogram("sports_martial_arts", Icons.Outlined.SportsMartialArts, "🥋"),
                Pictogram("directions_run", Icons.Outlined.DirectionsRun, "🏃"),
                Pictogram("directions_bike", Icons.Outlined.DirectionsBike, "🚴"),
                Pictogram("directions_walk", Icons.Outlined.DirectionsWalk, "🚶"),
                Pictogram("pool", Icons.Outlined.Pool, "🏊"),
                Pictogram("fitness_center", Icons.Outlined.FitnessCenter, "🏋️"),
                Pictogram("self_improvement", Icons.Outlined.SelfImprovement, "🧘"),
                Pictogram("hiking", Icons.Outlined.Hiking, "🥾"),
                Pictogram("kayaking", Icons.Outlined.Kayaking, "🛶"),
                Pictogram("surfing", Icons.Outlined.Surfing, "🏄"),
                Pictogram("snowboarding", Icons.Outlined.Snowboarding, "🏂"),
                Pictogram("downhill_skiing", Icons.Outlined.DownhillSkiing, "⛷️"),
                Pictogram("skateboarding", Icons.Outlined.Skateboarding, "🛹"),
                Pictogram("rowing", Icons.Outlined.Rowing, "🚣"),
                Pictogram("music_note", Icons.Outlined.MusicNote, "🎵"),
                Pictogram("piano", Icons.Outlined.Piano, "🎹"),
                Pictogram("headphones", Icons.Outlined.Headphones, "🎧"),
                Pictogram("mic", Icons.Outlined.Mic, "🎤"),
                Pictogram("theaters", Icons.Outlined.Theaters, "🎭"),
                Pictogram("movie", Icons.Outlined.Movie, "🎬"),
                Pictogram("live_tv", Icons.Outlined.LiveTv, "📺"),
                Pictogram("celebration", Icons.Outlined.Celebration, "🎉"),
                Pictogram("casino", Icons.Outlined.Casino, "🎲"),
                Pictogram("extension", Icons.Outlined.Extension, "🧩"),
                Pictogram("palette", Icons.Outlined.Palette, "🎨"),
                Pictogram("brush", Icons.Outlined.Brush, "🖌️"),
                Pictogram("photo_camera", Icons.Outlined.PhotoCamera, "📷"),
                Pictogram("menu_book", Icons.Outlined.MenuBook, "📖"),
                Pictogram("local_library", Icons.Outlined.LocalLibrary, "📚"),
                Pictogram("park", Icons.Outlined.Park, "🏞️"),
                Pictogram("attractions", Icons.Outlined.Attractions, "🎡"),
            ),
        ),
        PictogramCategory(
            "Travel",
            listOf(
                Pictogram("flight", Icons.Outlined.Flight, "✈️"),
                Pictogram("train", Icons.Outlined.Train, "🚆"),
                Pictogram("directions_bus", Icons.Outlined.DirectionsBus, "🚌"),
                Pictogram("directions_car", Icons.Outlined.DirectionsCar, "🚗"),
                Pictogram("local_taxi", Icons.Outlined.LocalTaxi, "🚕"),
                Pictogram("two_wheeler", Icons.Outlined.TwoWheeler, "🛵"),
                Pictogram("electric_scooter", Icons.Outlined.ElectricScooter, "🛴"),
                Pictogram("directions_boat", Icons.Outlined.DirectionsBoat, "🚢"),
                Pictogram("sailing", Icons.Outlined.Sailing, "⛵"),
                Pictogram("luggage", Icons.Outlined.Luggage, "🧳"),
                Pictogram("hotel", Icons.Outlined.Hotel, "🏨"),
                Pictogram("beach_access", Icons.Outlined.BeachAccess, "🏖️"),
                Pictogram("map", Icons.Outlined.Map, "🗺️"),
                Pictogram("explore", Icons.Outlined.Explore, "🧭"),
                Pictogram("place", Icons.Outlined.Place, "📍"),
                Pictogram("public", Icons.Outlined.Public, "🌍"),
                Pictogram("landscape", Icons.Outlined.Landscape, "🏔️"),
                Pictogram("cottage", Icons.Outlined.Cottage, "🏡"),
                Pictogram("cabin", Icons.Outlined.Cabin, "🛖"),
                Pictogram("castle", Icons.Outlined.Castle, "🏰"),
                Pictogram("museum", Icons.Outlined.Museum, "🏛️"),
                Pictogram("church", Icons.Outlined.Church, "⛪"),
                Pictogram("anchor", Icons.Outlined.Anchor, "⚓"),
                Pictogram("local_gas_station", Icons.Outlined.LocalGasStation, "⛽"),
                Pictogram("ev_station", Icons.Outlined.EvStation, "🔌"),
                Pictogram("local_parking", Icons.Outlined.LocalParking, "🅿️"),
                Pictogram("tram", Icons.Outlined.Tram, "🚋"),
                Pictogram("subway", Icons.Outlined.Subway, "🚇"),
            ),
        ),
        PictogramCategory(
            "Work",
            listOf(
                Pictogram("work", Icons.Outlined.Work, "💼"),
                Pictogram("laptop", Icons.Outlined.Laptop, "💻"),
                Pictogram("computer", Icons.Outlined.Computer, "🖥️"),
                Pictogram("keyboard", Icons.Outlined.Keyboard, "⌨️"),
                Pictogram("smartphone", Icons.Outlined.Smartphone, "📱"),
                Pictogram("phone", Icons.Outlined.Phone, "📞"),
                Pictogram("mail", Icons.Outlined.Mail, "✉️"),
                Pictogram("inbox", Icons.Outlined.Inbox, "📥"),
                Pictogram("folder", Icons.Outlined.Folder, "📁"),
                Pictogram("description", Icons.Outlined.Description, "📄"),
                Pictogram("article", Icons.Outlined.Article, "📰"),
                Pictogram("assignment", Icons.Outlined.Assignment, "📋"),
                Pictogram("task", Icons.Outlined.Task, "✅"),
                Pictogram("checklist", Icons.Outlined.Checklist, "☑️"),
                Pictogram("event", Icons.Outlined.Event, "📅"),
                Pictogram("calendar_month", Icons.Outlined.CalendarMonth, "🗓️"),
                Pictogram("schedule", Icons.Outlined.Schedule, "🕒"),
                Pictogram("alarm", Icons.Outlined.Alarm, "⏰"),
                Pictogram("timer", Icons.Outlined.Timer, "⏱️"),
                Pictogram("hourglass_empty", Icons.Outlined.HourglassEmpty, "⏳"),
                Pictogram("print", Icons.Outlined.Print, "🖨️"),
                Pictogram("code", Icons.Outlined.Code, "💻"),
                Pictogram("terminal", Icons.Outlined.Terminal, "🖥️"),
                Pictogram("bug_report", Icons.Outlined.BugReport, "🐛"),
                Pictogram("science", Icons.Outlined.Science, "🔬"),
                Pictogram("biotech", Icons.Outlined.Biotech, "🧬"),
                Pictogram("school", Icons.Outlined.School, "🎓"),
                Pictogram("calculate", Icons.Outlined.Calculate, "🧮"),
                Pictogram("edit", Icons.Outlined.Edit, "✏️"),
                Pictogram("draw", Icons.Outlined.Draw, "🖊️"),
                Pictogram("campaign", Icons.Outlined.Campaign, "📣"),
                Pictogram("groups", Icons.Outlined.Groups, "👥"),
                Pictogram("person", Icons.Outlined.Person, "👤"),
                Pictogram("handshake", Icons.Outlined.Handshake, "🤝"),
                Pictogram("gavel", Icons.Outlined.Gavel, "⚖️"),
                Pictogram("account_balance", Icons.Outlined.AccountBalance, "🏦"),
                Pictogram("savings", Icons.Outlined.Savings, "🐷"),
                Pictogram("payments", Icons.Outlined.Payments, "💵"),
                Pictogram("credit_card", Icons.Outlined.CreditCard, "💳"),
                Pictogram("receipt", Icons.Outlined.Receipt, "🧾"),
                Pictogram("shopping_bag", Icons.Outlined.ShoppingBag, "🛍️"),
                Pictogram("sell", Icons.Outlined.Sell, "🏷️"),
                Pictogram("local_shipping", Icons.Outlined.LocalShipping, "🚚"),
                Pictogram("inventory", Icons.Outlined.Inventory, "📦"),
                Pictogram("storefront", Icons.Outlined.Storefront, "🏪"),
                Pictogram("trending_up", Icons.Outlined.TrendingUp, "📈"),
                Pictogram("bar_chart", Icons.Outlined.BarChart, "📊"),
            ),
        ),
        PictogramCategory(
            "Nature",
            listOf(
                Pictogram("forest", Icons.Outlined.Forest, "🌲"),
                Pictogram("nature", Icons.Outlined.Nature, "🌳"),
                Pictogram("eco", Icons.Outlined.Eco, "🌱"),
                Pictogram("spa", Icons.Outlined.Spa, "🌸"),
                Pictogram("local_florist", Icons.Outlined.LocalFlorist, "🌻"),
                Pictogram("grass", Icons.Outlined.Grass, "🌿"),
                Pictogram("wb_sunny", Icons.Outlined.WbSunny, "☀️"),
                Pictogram("cloud", Icons.Outlined.Cloud, "☁️"),
                Pictogram("thunderstorm", Icons.Outlined.Thunderstorm, "⛈️"),
                Pictogram("ac_unit", Icons.Outlined.AcUnit, "❄️"),
                Pictogram("water", Icons.Outlined.Water, "🌊"),
                Pictogram("air", Icons.Outlined.Air, "💨"),
                Pictogram("nights_stay", Icons.Outlined.NightsStay, "🌙"),
                Pictogram("bolt", Icons.Outlined.Bolt, "⚡"),
                Pictogram("local_fire_department", Icons.Outlined.LocalFireDepartment, "🔥"),
                Pictogram("agriculture", Icons.Outlined.Agriculture, "🚜"),
                Pictogram("compost", Icons.Outlined.Compost, "🍂"),
                Pictogram("recycling", Icons.Outlined.Recycling, "♻️"),
                Pictogram("hive", Icons.Outlined.Hive, "🐝"),
            ),
        ),
        PictogramCategory(
            "People",
            listOf(
                Pictogram("favorite", Icons.Outlined.Favorite, "❤️"),
                Pictogram("healing", Icons.Outlined.Healing, "🩹"),
                Pictogram("local_hospital", Icons.Outlined.LocalHospital, "🏥"),
                Pictogram("medical_services", Icons.Outlined.MedicalServices, "🩺"),
                Pictogram("medication", Icons.Outlined.Medication, "💊"),
                Pictogram("vaccines", Icons.Outlined.Vaccines, "💉"),
                Pictogram("monitor_heart", Icons.Outlined.MonitorHeart, "💓"),
                Pictogram("psychology", Icons.Outlined.Psychology, "🧠"),
                Pictogram("bedtime", Icons.Outlined.Bedtime, "😴"),
                Pictogram("child_care", Icons.Outlined.ChildCare, "🍼"),
                Pictogram("elderly", Icons.Outlined.Elderly, "🧓"),
                Pictogram("face", Icons.Outlined.Face, "🙂"),
                Pictogram("mood", Icons.Outlined.Mood, "😄"),
                Pictogram("family_restroom", Icons.Outlined.FamilyRestroom, "👪"),
                Pictogram("card_giftcard", Icons.Outlined.CardGiftcard, "🎁"),
                Pictogram("volunteer_activism", Icons.Outlined.VolunteerActivism, "🤲"),
            ),
        ),
        PictogramCategory(
            "Symbols",
            listOf(
                Pictogram("star", Icons.Outlined.Star, "⭐"),
                Pictogram("flag", Icons.Outlined.Flag, "🚩"),
                Pictogram("bookmark", Icons.Outlined.Bookmark, "🔖"),
                Pictogram("push_pin", Icons.Outlined.PushPin, "📌"),
                Pictogram("label", Icons.Outlined.Label, "🏷️"),
                Pictogram("check", Icons.Outlined.Check, "✔️"),
                Pictogram("check_circle", Icons.Outlined.CheckCircle, "✅"),
                Pictogram("warning", Icons.Outlined.Warning, "⚠️"),
                Pictogram("info", Icons.Outlined.Info, "ℹ️"),
                Pictogram("help", Icons.Outlined.Help, "❓"),
                Pictogram("priority_high", Icons.Outlined.PriorityHigh, "❗"),
                Pictogram("lock", Icons.Outlined.Lock, "🔒"),
                Pictogram("visibility", Icons.Outlined.Visibility, "👁️"),
                Pictogram("notifications", Icons.Outlined.Notifications, "🔔"),
                Pictogram("thumb_up", Icons.Outlined.ThumbUp, "👍"),
                Pictogram("diamond", Icons.Outlined.Diamond, "💎"),
                Pictogram("all_inclusive", Icons.Outlined.AllInclusive, "♾️"),
                Pictogram("auto_awesome", Icons.Outlined.AutoAwesome, "✨"),
                Pictogram("whatshot", Icons.Outlined.Whatshot, "🔥"),
                Pictogram("rocket_launch", Icons.Outlined.RocketLaunch, "🚀"),
                Pictogram("emoji_events", Icons.Outlined.EmojiEvents, "🏆"),
                Pictogram("military_tech", Icons.Outlined.MilitaryTech, "🎖️"),
                Pictogram("shield", Icons.Outlined.Shield, "🛡️"),
                Pictogram("language", Icons.Outlined.Language, "🌐"),
            ),
        ),
    )

    /**
     * Kotlin initializes object properties in the order they appear, so this line must stay below
     * `categories`. If it were moved above, `categories` would still be null when flatMap runs,
     * and the first touch of the object would fail. flatMap walks the categories in list order and
     * then each category's pictograms in order. associateBy keeps the last pictogram it sees for a
     * given key. So if a key were added twice, say once under Home and again under Symbols, the
     * Symbols entry would be the only one `find` could return.
     */
    private val byKey: Map<String, Pictogram> = categories.flatMap { it.pictograms }.associateBy { it.key }

    /**
     * A null key short-circuits at the safe call and returns null without touching the map. A
     * non-null key is looked up with exact, case-sensitive string equality. For example,
     * find("bed") returns the Bed pictogram from Home, while find("Bed") or find("sofa") returns
     * null. Callers therefore need their own fallback for a null result, such as a saved key whose
     * entry was later removed from `categories`.
     */
    fun find(key: String?): Pictogram? = key?.let(byKey::get)
}
