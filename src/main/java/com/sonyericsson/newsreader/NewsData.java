/*
 * Holds the user interface texts of the reader in five languages and hands them out by number. In
 * the translations table, row 0 holds the locale codes, and each later row holds one text. Each
 * column holds one language, in the order of row 0, so the locale code of a column and its texts
 * share the same column index. Some texts appear in more than one row under different numbers:
 * Help is in rows 7 and 16, Add in rows 9 and 11, and Language in rows 15 and 32. getTranslation
 * does not read the table. It reads only languageStrings, so that vector must be filled before the
 * first lookup.
 */
package com.sonyericsson.newsreader;

import java.util.Vector;

/**
 * Has only static members and a private constructor, so it is used without instances. Every caller
 * shares the same translations table and the same languageStrings vector. The table is a public
 * array, so its rows and cells can be changed in place by any code in the program.
 */
public final class NewsData {

	// Translated texts, one row per text and one column per language
	public static final String[][] translations =
	{
			// English, German, Spanish
			// French, Italian
			{ "en-UK", "de-DE", "es-ES", "fr-FR", "it-IT" },
			{ "Select",
					"W\u00e4hlen",
					"Selecc.",
					"S\u00e9lection",
					"Seleziona" }, // 1, select
			{ "Options", "Optionen", "Opciones", "Options", "Opzioni" },
			// 2, options
			{ "Back", "Zur\u00fcck", "Atr\u00e1s", "Retour", "Indietro" },
			// 3, back
			{ "Yes", "Ja", "S\u00ed", "Oui", "S\u00ec" }, // 4, Yes
			{ "No", "Nein", "No", "Non", "No" }, // 5, No
			{ "Cancel", "Abbrechen", "Cancelar", "Annuler", "Annulla" },
			// 6, cancel
			{ "Help", "Hilfe", "Ayuda", "Aide", "Guida" }, // 7, help
			{ "OK", "OK", "Aceptar", "OK", "OK" }, // 8, ok
			{ "Add", "Hinzuf\u00fcgen", "A\u00f1adir", "Ajouter", "Aggiungi" },
			// 9, add
			{
					"Update",
					"Aktualisieren",
					"Actualizar",
					"Actualiser",
					"Aggiorna" }, // 10,
			// update
			{
					"Add",
					"Hinzuf\u00fcgen",
					"A\u00f1adir",
					"Ajouter",
					"Aggiungi" }, // 11,
			// Add
			{
					"Delete",
					"L\u00f6schen",
					"Eliminar",
					"Supprimer",
					"Elimina" }, // 12,
			// delete
			{
					"Import",
					"Importieren",
					"Importar",
					"Importer",
					"Importa" }, // 13,
			// import
			{
					"Information",
					"Informationen",
					"Informaci\u00f3n",
					"Information",
					"Informazioni" }, // 14,
			// information
			{ "Language", "Sprache", "Idioma", "Langue", "Lingua" },// 15,
			// language
			{ "Help", "Hilfe", "Ayuda", "Aide", "Guida" }, // 16,
			// help
			{
					"Read all",
					"Alle lesen",
					"Leer todo",
					"Lire tout",
					"Leggi tut." }, // 17,
			// read all
			{
					"Update selected",
					"Gew\u00e4hlte aktualis.",
					"Actualizar selecc.",
					"Actualiser s\u00e9lect.",
					"Aggiorna selezione" }, // 18,
			// update selected
			{
					"Update all",
					"Alle aktualisieren",
					"Actualizar todo",
					"Actualiser tout",
					"Aggiorna tutto" }, // 19,
			// update all
			{
					"Delete selected",
					"Gew\u00e4hlte l\u00f6schen",
					"Eliminar selecc.",
					"Suppr. s\u00e9lectionn\u00e9",
					"Elimina selezione" }, // 20,
			// delete selected
			{
					"Delete all",
					"Alle l\u00f6schen",
					"Eliminar todo",
					"Supprimer tout",
					"Elimina tutto" }, // 21,
			// delete all
			{
					"Phone",
					"Telefon",
					"Tel\u00e9fono",
					"T\u00e9l\u00e9phone",
					"Telefono" }, // 22,
			// Phone
			{
					"Memory Stick",
					"Memory Stick",
					"Memory Stick",
					"Memory Stick",
					"Memory Stick" }, // 23,
			// Mem stick
			{
					"Updating",
					"Aktualisieren...",
					"Actualizando",
					"Actualisation en cours",
					"Aggiornamento in corso..." }, // 24,
			// updating
			{
					"Adding",
					"Hinzuf\u00fcgen...",
					"A\u00f1adiendo",
					"Ajout en cours",
					"Aggiunta" }, // 25,
			// adding
			{
					"Loading",
					"Laden...",
					"Cargando",
					"Chargement en cours",
					"Caricamento in corso..." }, // 26,
			// loading
			{
					"Not available",
					"Nicht verf\u00fcgbar",
					"No disponible",
					"Non disponible",
					"Non disponibile" }, // 27,
			// not available
			{ "Title", "Titel", "T\u00edtulo", "Titre", "Titolo" },// 28,
			// Title
			{
					"Link",
					"Link",
					"Enlace",
					"Lien",
					"Collegamento" }, // 29,
			// link
			{ "Date", "Datum", "Fecha", "Date", "Data" },// Date
			// 30
			{
					"Copyright",
					"Copyright",
					"Copyright",
					"Informations de copyright",
					"Copyright" }, // 31,
			// copyright
			{ "Language", "Sprache", "Idioma", "Langue", "Lingua" },// Language
			// 32
			{
					"Delete selected feed?",
					"Ausgew\u00e4hlten Kanal l\u00f6schen?",
					"\u00bfDesea eliminar la base de informaci\u00f3n seleccionada?",
					"Supprimer le flux s\u00e9lectionn\u00e9 ?",
					"Eliminare il feed selezionato?" }, // 33
			{
					"Delete selected item?",
					"Ausgew\u00e4hltes Element l\u00f6schen?",
					"\u00bfDesea borrar el elemento seleccionado?",
					"Supprimer l'\u00e9l\u00e9ment s\u00e9lectionn\u00e9 ?",
					"Eliminare l'elemento selezionato?" }, // 34
			{
					"Unable to delete feed",
					"Kanal konnte nicht gel\u00f6scht werden",
					"Imposible eliminar base de informaci\u00f3n",
					"Impossible de supprimer le flux",
					"Impossibile eliminare il feed" }, // 35
			{
					"Unable to update feed",
					"Kanal konnte nicht aktualisiert werden",
					"Imposible actualizar la base de informaci\u00f3n",
					"Impossible de mettre \u00e0 jour le flux",
					"Impossibile aggiornare il feed" }, // 36
			{
					"Unable to update all feeds",
					"Nicht alle Kan\u00e4le konnten aktualisiert werden",
					"Imposible actualizar todas las bases de informaci\u00f3n",
					"Impossible de mettre \u00e0 jour l'ensemble des flux",
					"Impossibile aggiornare tutti i feed" }, // 37
			{
					"Unable to add feed",
					"Kanal konnte nicht hinzugef\u00fcgt werden",
					"Imposible a\u00f1adir base de informaci\u00f3n",
					"Impossible d'ajouter le flux",
					"Impossibile aggiungere il feed" }, // 38
			{
					"Unable to import feed(s)",
					"Kan\u00e4le konnten nicht importiert werden",
					"Imposible importar base(s) de informaci\u00f3n",
					"Impossible d'importer le(s) flux",
					"Impossibile importare i feed" }, // 39
			{
					"Maximum number of feeds reached",
					"Maximale Anzahl von Kan\u00e4len erreicht",
					"Se ha alcanzado el n\u00famero m\u00e1ximo de bases de informaci\u00f3n",
					"Nombre maximal de flux atteint",
					"Massimo numero di feed raggiunti" }, // 40
			{
					"Memory full, unable to store News feed",
					"Speicher ist voll, neue Nachrichtenkan\u00e4le k\u00f6nnen nicht gespeichert werden",
					"Memoria llena; no se puede guardar la base de informaci\u00f3n de noticias.",
					"M\u00e9moire satur\u00e9e, enregistrement de flux d'informations impossible",
					"Memoria piena. Impossibile memorizzare feed di news" }, // 41
			{
					"Invalid URL",
					"Ung\u00fcltige URL",
					"URL no v\u00e1lida",
					"URL non valide",
					"URL non valido" }, // 42
			{
					"Unable to establish connection",
					"Verbindung kann nicht hergestellt werden",
					"Imposible establecer la conexi\u00f3n",
					"Impossible d'\u00e9tablir la connexion",
					"Impossibile stabilire una connessione" }, // 43
			{
					"XML wrong format",
					"XML - Falsches Format",
					"Formato XML incorrecto",
					"Format XML incorrect",
					"Formato XML errato" }, // 44
			{
					"The News Reader handles RSS feeds that you may subscribe to. By adding and updating RSS feeds you can download and view the most recent news. Feeds and items may be deleted as appropriate. A list of RSS feeds can be imported via an OPML file stored either in the phone or on a MemoryStick if available.",
					"Der Newsreader verarbeitet RSS-Kan\u00e4le, die Sie abonnieren. Durch Hinzuf\u00fcgen und Aktualisieren von RSS-Kan\u00e4len k\u00f6nnen Sie aktuelle Nachrichten herunterladen und anzeigen. Kan\u00e4le und Nachrichten k\u00f6nnen jederzeit gel\u00f6scht werden. Eine Liste der RSS-Kan\u00e4le kann aus einer OPML-Datei importiert werden, die sich im Telefon oder auf einem Memory Stick (sofern verf\u00fcgbar) befindet.",
					"El lector de noticias gestiona las bases de informaci\u00f3n RSS a las que se puede suscribir. A\u00f1adiendo y actualizando bases de informaci\u00f3n RSS se pueden descargar y ver las noticias m\u00e1s recientes. Las bases y los elementos se pueden eliminar cuando sea necesario. Se puede importar una lista de bases de informaci\u00f3n RSS a trav\u00e9s de un archivo OPML guardado en el tel\u00e9fono o en una Memory Stick en su caso.",
					"Le News Reader g\u00e8re les flux RSS auxquels vous pouvez vous abonner. Ajouter et mettre \u00e0 jour les flux RSS permet de t\u00e9l\u00e9charger et d'afficher les nouvelles les plus r\u00e9centes. Les flux et les articles peuvent \u00eatre supprim\u00e9s si n\u00e9cessaire. Vous pouvez importer une liste de flux RSS via un fichier OPML enregistr\u00e9 dans le t\u00e9l\u00e9phone ou sur un Memory Stick le cas \u00e9ch\u00e9ant.",
					"Il Lettore di news gestisce i feed RSS a cui puoi abbonarti. Aggiungendo e aggiornando i feed RSS puoi scaricare e visualizzare le news pi\u00f9 recenti. I feed e gli elementi possono essere eliminati quando necessario. Un elenco di feed RSS pu\u00f2 essere importato tramite un file OPML memorizzato nel telefono o in una Memory Stick, se disponibile." }, // 45
			{ "English", "Deutsch", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano" },
			// 46
			{
					"Mark",
					"W\u00e4hlen",
					"Marcar",
					"Marquer",
					"Seleziona" }, // 47,
			// Mark
			{
					"Unmark",
					"Abw\u00e4hlen",
					"Anul marc",
					"D\u00e9marq.",
					"Deselez." }, // 48,
			// Unmark
			{
					"Sort",
					"Sortieren",
					"Ordenar",
					"Trier",
					"Ordina" },// Sort
			{
					"Ascending",
					"Aufsteigend",
					"Ascendente",
					"Croissant",
					"Crescente" }, // Ascending
			{
					"Descending",
					"Absteigend",
					"Descendente",
					"D\u00e9croissant",
					"Decrescente" }, // Descending
			{
					"Do you want to add the marked items?",
					"Wollen Sie die markierten Elemente hinzuf\u00fcgen?",
					"\u00bfDesea agregar os elementos marcados?",
					"Voulez-vous ajouter les \u00e9l\u00e9ments marqu\u00e9s\u00a0?",
					"Aggiungere gli elementi selezionati?" }, // 52
			{
					"To add feeds to News Reader, mark the feeds you want to download and return to the main menu. Download will not begin until you choose to update feed.",
					"Um Feeds in News-Reader hinzuzuf\u00fcgen, markieren Sie die Feeds, die heruntergeladen werden sollen, und kehren Sie dann zum Hauptmen\u00fc zur\u00fcck. Das Herunterladen beginnt, sobald Sie die Aktualisierung der Feeds veranlassen.",
					"Para a\u00f1adir bases de informaci\u00f3n al lector de noticias, marque las bases que desee descargar y vuelva al men\u00fa principal. La descarga no comenzar\u00e1 hasta que decida actualizar la base de informaci\u00f3n.",
					"Pour ajouter des flux au News Reader, marquez ceux que vous souhaitez t\u00e9l\u00e9charger et revenez au menu principal. Le t\u00e9l\u00e9chargement ne d\u00e9marre qu'au moment o\u00f9 vous d\u00e9cidez de mettre \u00e0 jour le flux.",
					"Per aggiungere feed al Lettore di news, selezionare i feed da scaricare e tornare al menu principale. Il download inizier\u00e0 soltanto dopo aver scelto di aggiornare i feed." },
			// 53
			{
					"Mark all",
					"Alle w\u00e4hlen",
					"Marcar todo",
					"Marquer tout",
					"Seleziona tutto" }, // 54,
			// mark all
			{
					"Unmark all",
					"Alle abw\u00e4hlen",
					"Anul marca de todo",
					"D\u00e9marquer tout",
					"Deseleziona tutto" }, // 55,
			// unmark
			// all
			{
					"Standby",
					"Standby",
					"Suspender",
					"Attente",
					"Standby" }, // 56,
			// Standby
			{
					"Mark several",
					"Mehrere w\u00e4hlen",
					"Marcar varios",
					"Marquer plusieurs",
					"Seleziona diversi" }, // 57,
			// mark several
			{
					"Update marked",
					"Markierte aktualis.",
					"Actualizar remarc.",
					"Mettre \u00e0 jr marqu\u00e9",
					"Aggiorna selezione" }, // 58,
			// update marked
			{
					"Delete marked",
					"Markierte l\u00f6schen",
					"Eliminar remarc.",
					"Supprimer marqu\u00e9",
					"Cancella selezione" }, // 59,
			// delete
			// marked
			{
					"Mark as read",
					"Als gelesen markier.",
					"Marcar como le\u00eddos",
					"Comme lu",
					"Come letto" }, // 60,
			// Mark as
			// read
			{
					"Mark as unread",
					"Als ungelesen mark.",
					"Marcar cm no le\u00eddos",
					"Comme non lu",
					"Indica da leggere" }, // 61,
			// Mark as
			// unread
			{
					"More feeds",
					"Weitere Feeds",
					"M\u00e1s bases info.",
					"Autres flux",
					"Altri feed" }, // 62,
			// more feeds
			{
					"Add marked feeds",
					"Markier. Feeds hinzu",
					"A\u00f1ad bases marcad",
					"Ajout flux marqu\u00e9s",
					"Agg. feed selezionati" }, // 63,
			// add marked
			{
					"Download more feeds",
					"Weitere Feeds herunterladen",
					"Descargar m\u00e1s bases de informaci\u00f3n",
					"T\u00e9l\u00e9charger d'autres flux",
					"Scarica altri feed" }, // 64,
			// download more
			{
					"File /other/feeds.opml does not exist",
					"Datei /other/feeds.opml existiert nicht",
					"El archivo /other/feeds.opml no existe",
					"Le fichier /other/feeds.opml n'existe pas",
					"Il file /other/feeds.opml non esiste" }, // 65
			{
					"Import from",
					"Importquelle",
					"Importar de",
					"Importer de",
					"Importa da" } // 66,
			// Import from
	};

	/**
	 * The vector of texts for the active language, read by getTranslation with the text number as
	 * index. It starts as null, and getTranslation calls size on it without a null check, so a
	 * lookup before it is assigned throws NullPointerException. Being public and static, it is one
	 * shared setting, and replacing it changes the language for every later lookup. If it holds
	 * one column of translations in row order, index 0 is the locale code and index 3 is the word
	 * for Back.
	 */
	public static Vector languageStrings = null;

	/**
	 * Prevents external instantiation
	 */
	private NewsData() {
	}

	/**
	 * Retrieves a translated string that is stored in a vector based on the
	 * language settings
	 */
	public static final String getTranslation(int tag) {
		// For a tag of zero or more, the second test alone decides, since size greater than tag
		// already implies size greater than zero. An empty vector, or a tag at or past its end,
		// gives the marker text NO LANG instead of an exception, so a missing text shows up on
		// screen rather than stopping the program. For example, with 67 entries, tag 66 returns
		// the last entry, while tag 67 or tag 70 returns NO LANG.
		if (languageStrings.size() > 0 && languageStrings.size() > tag)
			return (String) languageStrings.elementAt(tag);
		else
			return "NO LANG";
	}
}
