/*
 * Builds the app's navigation graph and the shell around it: the side rail, the bottom bar,
 * system-bar padding, and the providers for motion and for the open-modal count. On every
 * back-stack change, the current route pattern is mapped to a main area. That area, the
 * orientation and the modal counter decide whether the rail or the bottom bar appears and how the
 * content is padded. The root-level identity and library ViewModels are shared by several
 * destinations, while each detail destination creates its own ViewModel from the container. Area
 * switches go through irAlArea or irAlRepertorio, which pop the stack to "home" when it is there,
 * saving state, and restore the target's saved state.
 */
package dev.selvadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.selvadex.app.local.LocalUserViewModel
import dev.selvadex.app.pantallas.AjustesScreen
import dev.selvadex.app.pantallas.PrimerArranqueScreen
import dev.selvadex.feature.library.InicioScreen
import dev.selvadex.feature.library.LibraryViewModel
import dev.selvadex.ui.Area
import dev.selvadex.ui.BarraInferior
import dev.selvadex.ui.FondoAmbiental
import dev.selvadex.ui.RielLateral
import dev.selvadex.ui.esApaisado

/**
 * Grafo de navegación de la app y su carcasa: riel lateral en apaisado, barra inferior
 * en vertical, ambos solo en las áreas principales y fuera de los modales.
 */
@Composable
fun ObyApp(
    container: AppContainer,
    archivoEntrante: android.net.Uri? = null,
    onArchivoConsumido: () -> Unit = {},
    hayMovimiento: Boolean = true,
) {
    // Remembered across recompositions, so the back stack and all destinations survive layout
    // changes such as the rail appearing or disappearing.
    val navController = rememberNavController()
    // remember has no keys, so needsFirstLaunch() is read once. Finishing first launch later does
    // not change the start destination; the first-launch screen leaves by navigating to "home"
    // itself.
    val startDestination = remember {
        if (container.localPreferences.needsFirstLaunch()) "first-launch" else "home"
    }
    // ViewModels de identidad y biblioteca a nivel raíz, compartidos por las pantallas del grafo.
    val identityViewModel = viewModel<LocalUserViewModel>(factory = LocalUserViewModels.factory(container))
    // Both viewModel calls sit outside the NavHost. They resolve against the owner around ObyApp
    // rather than a back stack entry, so the same instance lives on while "home", "music",
    // "songs", "medleys" and "events" come and go.
    val libraryModel = viewModel<LibraryViewModel>(factory = LibraryViewModels.factory(container))

    // Reading this State through delegation makes ObyApp recompose on every navigation, which
    // recomputes the route, the area, the padding and the rail flag below.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path. An event opened live yields
    // "live/{eventId}", which is why the prefix checks below and the literal matches in areaDe
    // work. It is null before the graph has an entry.
    val ruta = backStackEntry?.destination?.route
    // For example, "songs" yields Area.MUSICA, while "song/{songId}" or "share" yields null and
    // hides both rail and bar.
    val area = areaDe(ruta)
    // La ejecución en vivo va a pantalla completa, sin relleno de barras.
    val enVivo = ruta?.startsWith("live-") == true || ruta?.startsWith("live/") == true
    // En las áreas solo se rellena la barra de estado: la de navegación la reserva el Spacer inferior.
    val rellenoBarras = when {
        // Checked first: live routes already get a null area, but without this branch they would
        // fall to systemBarsPadding and lose the full-screen layout.
        enVivo -> Modifier
        area != null -> Modifier.statusBarsPadding()
        else -> Modifier.systemBarsPadding()
    }
    // Apaisado, la navegación vive en un riel lateral fijo.
    val esApaisado = esApaisado()

    // Contador de diálogos y hojas abiertas; las pantallas lo actualizan vía LocalModalesAbiertos.
    val modalesAbiertos = remember { androidx.compose.runtime.mutableStateOf(0) }
    // El riel y la barra salen solo fuera de los modales.
    val contenidoAbierto = modalesAbiertos.value == 0
    // All three must hold. In landscape on "event/{eventId}" the area is null, so there is no rail
    // and no end padding; in landscape on "home" with one dialog open the count is 1, so the rail
    // also goes.
    val rielEnSitio = esApaisado && area != null && contenidoAbierto

    // Publica a las pantallas si se permiten animaciones de movimiento.
    androidx.compose.runtime.CompositionLocalProvider(
        dev.selvadex.ui.LocalMovimiento provides hayMovimiento,
    ) {
        // The rail is emitted before, and outside, the modal provider. area!! cannot throw here
        // because rielEnSitio already requires area != null.
        FondoAmbiental {
          // En apaisado el riel se superpone a la derecha y el contenido le deja su ancho libre.
          if (rielEnSitio) RielLateral(area!!, { irAlArea(navController, it) }, Modifier.align(Alignment.CenterEnd))
          // The MutableState itself is provided, not its value, so screens can raise and lower the
          // count. Because ObyApp reads modalesAbiertos.value, any change recomposes it and hides
          // or shows the rail and bar.
          androidx.compose.runtime.CompositionLocalProvider(
              dev.selvadex.ui.LocalModalesAbiertos provides modalesAbiertos,
          ) {
          // The end padding equals the rail width only while the rail is shown, so content never
          // sits under it. rellenoBarras is applied after that padding, inside the same bounds.
          Column(
              modifier = Modifier
                  .fillMaxSize()
                  .padding(end = if (rielEnSitio) dev.selvadex.ui.Medidas.anchoRiel else 0.dp)
                  .then(rellenoBarras),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
              // weight(1f) gives the NavHost whatever height the bottom bar and the navigation-bar
              // Spacer leave over.
              androidx.compose.foundation.layout.Box(
                  Modifier
                      .weight(1f)
                      .fillMaxWidth(),
              ) {
                  // Launched after the composition is applied, so the NavHost declared below is
                  // already part of it. It runs again each time archivoEntrante changes, and a new
                  // Uri cancels the previous run. How a null Uri is handled is left to
                  // navigateToShareImport.
                  androidx.compose.runtime.LaunchedEffect(archivoEntrante) {
                      // Un archivo abierto desde el sistema lleva a la importación. The import
                      // screen receives the Uri through archivoEntrante, not through a route argument.
                      navigateToShareImport(archivoEntrante, navController)
                  }
                  // startDestination comes from the keyless remember above, so it stays fixed even
                  // if the preferences change later.
                  androidx.navigation.compose.NavHost(
                      navController = navController,
                      startDestination = startDestination,
                  ) {
                      // Primer arranque: al terminar, su entrada se sustituye por la de Inicio.
                      composable("first-launch") {
                          // Mismo LocalUserViewModel que usa Ajustes.
                          PrimerArranqueScreen(identityViewModel) {
                              // Popping "first-launch" inclusively leaves "home" as the bottom
                              // entry, so back from home leaves the graph instead of returning to
                              // first launch.
                              navController.navigate("home") {
                                  popUpTo("first-launch") { inclusive = true }
                              }
                          }
                      }
                      // The home screen reuses the root libraryModel. Its repertoire jumps go
                      // through irAlRepertorio, while its other actions push plain routes on top
                      // of "home".
                      composable("home") {
                          InicioScreen(
                              viewModel = libraryModel,
                              onTocarEvento = { navController.navigate(Routes.live(it)) },
                              onEditarEvento = { navController.navigate(Routes.event(it)) },
                              onIrAlRepertorio = { irAlRepertorio(navController, it) },
                              onIrASesion = { navController.navigate("session") },
                              onIrAEstadisticas = { navController.navigate("statistics") },
                              onIrAAjustes = { navController.navigate("settings") },
                          )
                      }
                      // "music" and "songs" both open tab 0. irAlArea uses "music" and
                      // irAlRepertorio uses "songs", so each gets its own entry but shares the
                      // same libraryModel.
                      composable("music") { Biblioteca(libraryModel, 0, navController) }
                      composable("songs") { Biblioteca(libraryModel, 0, navController) }
                      // Tab indexes follow irAlRepertorio: 1 for medleys and 2 for events.
                      composable("medleys") { Biblioteca(libraryModel, 1, navController) }
                      composable("events") { Biblioteca(libraryModel, 2, navController) }
                      // Compartir: elige entre exportar e importar.
                      composable("share") {
                          // All three actions push or pop directly, so back from export or import
                          // returns here.
                          dev.selvadex.feature.share.PantallaCompartir(
                              onExportar = { navController.navigate("share-export") },
                              onImportar = { navController.navigate("share-import") },
                              onVolver = { navController.popBackStack() },
                          )
                      }
                      // The unparameterised export route always passes null, so the screen opens
                      // with no preselected root.
                      composable("share-export") {
                          // A viewModel call inside a composable destination is scoped to that
                          // back stack entry, so each share destination gets its own
                          // CompartirViewModel. The cast throws ClassCastException if the
                          // container does not implement DependenciasDeCompartir.
                          val compartirModel = androidx.lifecycle.viewmodel.compose.viewModel<
                              dev.selvadex.feature.share.CompartirViewModel,
                              >(factory = dev.selvadex.feature.share.CompartirViewModels.factory(
                              container as dev.selvadex.feature.share.DependenciasDeCompartir,
                          ))
                          dev.selvadex.feature.share.PantallaExportar(
                              viewModel = compartirModel,
                              onVolver = { navController.popBackStack() },
                              exportarAlAbrir = null,
                          )
                      }
                      // Exportación con la selección prerrellenada desde una raíz concreta.
                      composable(
                          "share-export?kind={kind}&id={id}",
                          arguments = listOf(
                              androidx.navigation.navArgument("kind") {
                                  // Both arguments are nullable with a null default, so either
                                  // query parameter can be left out of the route.
                                  type = androidx.navigation.NavType.StringType
                                  nullable = true
                                  defaultValue = null
                              },
                              androidx.navigation.navArgument("id") {
                                  type = androidx.navigation.NavType.StringType
                                  nullable = true
                                  defaultValue = null
                              },
                          ),
                      ) { backStack ->
                          val kind = backStack.arguments?.getString("kind")
                          // A missing query parameter arrives here as null.
                          val id = backStack.arguments?.getString("id")
                          val compartirModel = androidx.lifecycle.viewmodel.compose.viewModel<
                              dev.selvadex.feature.share.CompartirViewModel,
                              >(factory = dev.selvadex.feature.share.CompartirViewModels.factory(
                              container as dev.selvadex.feature.share.DependenciasDeCompartir,
                          ))
                          // The preselection needs both values. With kind present and id missing,
                          // exportarAlAbrir is null and the screen behaves like plain
                          // "share-export".
                          dev.selvadex.feature.share.PantallaExportar(
                              viewModel = compartirModel,
                              onVolver = { navController.popBackStack() },
                              exportarAlAbrir = if (kind != null && id != null) kind to id else null,
                          )
                      }
                      // Only this destination receives archivoEntrante. The screen reports it has
                      // used the Uri through onArchivoConsumido, which defaults to a no-op when
                      // the caller passes nothing.
                      composable("share-import") {
                          val compartirModel = androidx.lifecycle.viewmodel.compose.viewModel<
                              dev.selvadex.feature.share.CompartirViewModel,
                              >(factory = dev.selvadex.feature.share.CompartirViewModels.factory(
                              container as dev.selvadex.feature.share.DependenciasDeCompartir,
                          ))
                          // The incoming Uri is read from ObyApp's parameter on each composition,
                          // not from the entry's arguments.
                          dev.selvadex.feature.share.PantallaImportar(
                              viewModel = compartirModel,
                              uriEntrante = archivoEntrante,
                              onUriConsumida = onArchivoConsumido,
                              onVolver = { navController.popBackStack() },
                              onIrAlRepertorio = {
                                  // Tras importar, lleva a la pestaña de conciertos.
                                  navController.navigate("events") {
                                      // With a stack of home, share and share-import, this pops
                                      // share and share-import, saving their state under "home",
                                      // and then pushes "events". Back from there returns to home.
                                      popUpTo("home") { saveState = true }
                                      // launchSingleTop avoids pushing a second "events" entry if
                                      // it is already on top, and restoreState brings back any
                                      // state saved for it.
                                      launchSingleTop = true
                                      restoreState = true
                                  }
                              },
                          )
                      }
                      // Settings and first launch drive the same root identity ViewModel, so
                      // changes made in one are visible in the other.
                      composable("settings") {
                          AjustesScreen(
                              viewModel = identityViewModel,
                              nombreDelDispositivo = container.deviceLabel,
                              identificadorDelDispositivo = container.deviceId,
                          )
                      }
                      // Estadísticas personales.
                      composable("statistics") {
                          // Scoped to the "statistics" entry, so it is created on entering and
                          // cleared when that entry is popped.
                          val statisticsModel =
                              androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.app.stats.StatisticsViewModel>(
                                  factory = StatisticsViewModels.factory(container),
                              )
                          dev.selvadex.app.pantallas.EstadisticasScreen(
                              viewModel = statisticsModel,
                              onVolver = { navController.popBackStack() },
                          )
                      }
                      // Sesión técnica.
                      composable("session") {
                          // Scoped to the "session" entry, like the other detail ViewModels.
                          val sessionModel =
                              androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.app.session.SessionViewModel>(
                                  factory = SessionViewModels.factory(container),
                              )
                          // Microayudas: el interruptor y los avisos cerrados vienen de las preferencias de ayuda.
                          val helpEnabled = container.helpPreferences.isHelpEnabled()
                          // Both preference values are read as plain values while this destination
                          // composes; dismissHint writes through the same helpPreferences object.
                          val helpDismissed = container.helpPreferences.dismissedHints()
                          dev.selvadex.app.session.PantallaDeSesion(
                              viewModel = sessionModel,
                              onVolver = { navController.popBackStack() },
                              ayudaHabilitada = helpEnabled,
                              avisosDescartados = helpDismissed,
                              onDescartarAviso = { container.helpPreferences.dismissHint(it) },
                              nombreDeEsteAparato = container.userDisplayName,
                          )
                      }
                      // Editores: los id llegan como argumentos de la ruta.
                      composable(
                          "song/{songId}",
                          arguments = listOf(navArgument("songId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val songId = backStackEntry.arguments?.getString("songId") ?: ""
                          // A missing argument becomes the empty string, which is passed to the
                          // editor factory as is.
                          val songEditorViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.editor.SongEditorViewModel>(
                              factory = dev.selvadex.feature.editor.EditorViewModels.songEditor(
                                  container as dev.selvadex.feature.editor.EditorDependencies, songId,
                              ),
                          )
                          // Opening a section pushes "section/{songId}/{sectionId}" on top of this
                          // editor, so back returns here.
                          dev.selvadex.feature.editor.EditorDeCancionScreen(
                              model = songEditorViewModel,
                              onGoBack = { navController.popBackStack() },
                              onOpenSection = { song, seccion -> navController.navigate(Routes.section(song, seccion)) },
                          )
                      }
                      composable(
                          "section/{songId}/{sectionId}",
                          arguments = listOf(
                              navArgument("songId") { type = androidx.navigation.NavType.StringType },
                              navArgument("sectionId") { type = androidx.navigation.NavType.StringType },
                          ),
                      ) { backStackEntry ->
                          val songId = backStackEntry.arguments?.getString("songId") ?: ""
                          // Both ids fall back to the empty string independently.
                          val sectionId = backStackEntry.arguments?.getString("sectionId") ?: ""
                          // The factory receives the song and section ids in that order, matching
                          // the route's argument order.
                          val sectionEditorViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.editor.SectionEditorViewModel>(
                              factory = dev.selvadex.feature.editor.EditorViewModels.sectionEditor(
                                  container as dev.selvadex.feature.editor.EditorDependencies, songId, sectionId,
                              ),
                          )
                          // Back pops only the section editor, leaving the song editor beneath it.
                          dev.selvadex.feature.editor.EditorDeSeccionScreen(
                              viewModel = sectionEditorViewModel,
                              onVolver = { navController.popBackStack() },
                          )
                      }
                      composable(
                          "medley/{medleyId}",
                          arguments = listOf(navArgument("medleyId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val medleyId = backStackEntry.arguments?.getString("medleyId") ?: ""
                          // A missing medley id becomes the empty string for the factory.
                          val medleyEditorViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.editor.MedleyEditorViewModel>(
                              factory = dev.selvadex.feature.editor.EditorViewModels.medleyEditor(
                                  container as dev.selvadex.feature.editor.EditorDependencies, medleyId,
                              ),
                          )
                          // Opening a song pushes its editor above the medley editor.
                          dev.selvadex.feature.editor.EditorDePopurriScreen(
                              viewModel = medleyEditorViewModel,
                              onVolver = { navController.popBackStack() },
                              onAbrirCancion = { navController.navigate(Routes.song(it)) },
                          )
                      }
                      // Editor de concierto: onStart lleva a su ejecución en vivo.
                      composable(
                          "event/{eventId}",
                          arguments = listOf(navArgument("eventId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val eventId = backStackEntry.arguments?.getString("eventId") ?: ""
                          // A missing event id becomes the empty string for the factory.
                          val eventEditorViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.events.EventEditorViewModel>(
                              factory = dev.selvadex.feature.events.EventViewModels.editor(
                                  container as dev.selvadex.feature.events.EventDependencies, eventId,
                              ),
                          )
                          // launchSingleTop stops a second copy of the live destination from being
                          // pushed when it is already on top.
                          dev.selvadex.feature.events.EditorDeConciertoScreen(
                              model = eventEditorViewModel,
                              onGoBack = { navController.popBackStack() },
                              onStart = { navController.navigate(Routes.live(it)) { launchSingleTop = true } },
                          )
                      }
                      // Ejecución en vivo de un concierto.
                      composable(
                          "live/{eventId}",
                          arguments = listOf(navArgument("eventId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val eventId = backStackEntry.arguments?.getString("eventId") ?: ""
                          // Event playback uses LiveViewModels.factory, while the song and medley
                          // variants below use their own factories with the same LiveScreen.
                          val liveViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.live.LiveViewModel>(
                              factory = LiveViewModels.factory(container, eventId),
                          )
                          // Because the route starts with "live/", enVivo is true here, so the
                          // Column gets no bar padding and no area controls appear.
                          dev.selvadex.feature.live.LiveScreen(
                              viewModel = liveViewModel,
                              onBack = {
                                  navController.popBackStack()
                              },
                          )
                      }
                      // Ejecución en vivo de una canción o un popurrí suelto desde la biblioteca.
                      composable(
                          "live-song/{songId}",
                          arguments = listOf(navArgument("songId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val songId = backStackEntry.arguments?.getString("songId") ?: ""
                          // The route starts with "live-", so this screen also runs full screen.
                          val liveViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.live.LiveViewModel>(
                              factory = LiveViewModels.factoryForSong(container, songId),
                          )
                          dev.selvadex.feature.live.LiveScreen(
                              viewModel = liveViewModel,
                              onBack = { navController.popBackStack() },
                          )
                      }
                      composable(
                          "live-medley/{medleyId}",
                          arguments = listOf(navArgument("medleyId") { type = androidx.navigation.NavType.StringType }),
                      ) { backStackEntry ->
                          val medleyId = backStackEntry.arguments?.getString("medleyId") ?: ""
                          // The medley variant differs from the song one only in its factory and
                          // argument name.
                          val liveViewModel = androidx.lifecycle.viewmodel.compose.viewModel<dev.selvadex.feature.live.LiveViewModel>(
                              factory = LiveViewModels.factoryForMedley(container, medleyId),
                          )
                          dev.selvadex.feature.live.LiveScreen(
                              viewModel = liveViewModel,
                              onBack = { navController.popBackStack() },
                          )
                      }
                  }
              }
              // En vertical la navegación es la barra inferior, solo en las áreas y oculta bajo los modales.
              if (area != null && contenidoAbierto && !esApaisado) {
                  // Shown only in portrait, in an area and with no modal open; in landscape the
                  // rail replaces it.
                  BarraInferior(area, { irAlArea(navController, it) }, Modifier, false)
              }
              // Reserva bajo el contenido de las áreas la altura de la barra de navegación del sistema.
              if (area != null) {
                  // Only areas need this: detail routes already get systemBarsPadding, and live
                  // routes deliberately get no inset.
                  androidx.compose.foundation.layout.Spacer(
                      Modifier
                          .fillMaxWidth()
                          .windowInsetsBottomHeight(androidx.compose.foundation.layout.WindowInsets.navigationBars),
                  )
              }
          }
          }  // cierre del CompositionLocalProvider de modales
        }  // cierre del FondoAmbiental
    }  // cierre del CompositionLocalProvider de movimiento
}

/** Un área por raíz principal; las rutas detalle (editores, ejecución en vivo, compartir,
 *  sesión) y el primer arranque no pertenecen a un área. */
private fun areaDe(ruta: String?): Area? = when (ruta) {
    "home" -> Area.INICIO
    "music", "songs", "events", "medleys" -> Area.MUSICA
    "settings" -> Area.AJUSTES
    else -> null
}

/** El ancla del historial al cambiar de área, calculada sobre las rutas de la pila actual. */
private fun anclaDeArea(navController: androidx.navigation.NavHostController): String? =
    anclaEntre(navController.currentBackStack.value.map { it.destination.route }.toSet())

/** Regla pura del ancla: "home" si está en la pila; si no, null y el llamador usa popUpTo(0). */
internal fun anclaEntre(rutasEnLaPila: Set<String?>): String? =
    "home".takeIf { it in rutasEnLaPila }

/**
 * Navega a un área principal: vacía la pila hasta el ancla (o por completo si no la hay)
 * guardando su estado, y restaura el que tuviera el área de destino.
 */
private fun irAlArea(navController: NavHostController, area: Area) {
    // Each area maps to one route, and areaDe maps that route back to the same area. MUSICA goes
    // to "music", so the library opens on tab 0.
    val ruta = when (area) {
        Area.INICIO -> "home"
        Area.MUSICA -> "music"
        Area.AJUSTES -> "settings"
    }
    // The anchor is read from the current stack at tap time, before navigate changes it.
    val ancla = anclaDeArea(navController)
    // With a stack of home, songs and song/{songId}, tapping settings pops songs and the song
    // editor with their state saved under "home", then pushes "settings". Returning to MUSICA
    // later can restore what was saved.
    navController.navigate(ruta) {
        // When "home" is not on the stack, anclaEntre returns null and popUpTo(0) is used instead.
        if (ancla != null) popUpTo(ancla) { saveState = true } else popUpTo(0) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Salta al repertorio con la pestaña pedida (canciones 0 · popurrís 1 · conciertos 2),
 *  con la misma regla de pila que [irAlArea]. */
private fun irAlRepertorio(navController: NavHostController, pestana: Int) {
    // Any index other than 1 or 2, negatives included, goes to "songs".
    val ruta = when (pestana) { 1 -> "medleys"; 2 -> "events"; else -> "songs" }
    // The anchor and pop rules are the same as in irAlArea, so a repertoire jump from home never
    // stacks up library entries.
    val ancla = anclaDeArea(navController)
    navController.navigate(ruta) {
        if (ancla != null) popUpTo(ancla) { saveState = true } else popUpTo(0) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** La biblioteca con sus acciones cableadas a las rutas del grafo. */
@androidx.compose.runtime.Composable
private fun Biblioteca(model: LibraryViewModel, pestana: Int, controller: NavHostController) {
    // Each action pushes its route on top without popping, so back from an editor, live playback
    // or share returns to this tab. The export action sends the kind's enum name and the id as
    // query parameters.
    dev.selvadex.feature.library.BibliotecaScreen(
        viewModel = model,
        pestanaInicial = pestana,
        onAbrirCancion = { controller.navigate(Routes.song(it)) },
        onAbrirPopurri = { controller.navigate(Routes.medley(it)) },
        onAbrirConcierto = { controller.navigate(Routes.event(it)) },
        onTocarConcierto = { controller.navigate(Routes.live(it)) },
        onTocarCancion = { controller.navigate(Routes.liveSong(it)) },
        onTocarPopurri = { controller.navigate(Routes.liveMedley(it)) },
        onCompartir = { controller.navigate("share") },
        // exportación prerrellenada con la raíz elegida
        onExportar = { kind, id -> controller.navigate(Routes.shareExport(kind.name, id)) },
    )
}
