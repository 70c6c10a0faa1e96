/*
 * Turns fixed English user-facing strings into French, Dutch or German text, based on the device
 * language reported by PlatformHelper, and leaves any text it does not know in English. The single
 * static method reads the language once per call and picks one of three language blocks by exact
 * code comparison. It then walks that block's chain of exact string comparisons, and the first
 * match replaces the message before it is returned. No state is kept between calls, so every call
 * repeats the language lookup and the linear scan.
 */
package com.ixtanix.android.vdarsdk;

/**
 * Has no fields, and its one static method needs no instance.
 */
class Translator {

	/**
	 * Returns the translation of msg for the current device language. It returns msg itself when
	 * the language is not "fr", "nl" or "de", or when msg is not one of that language's keys. Keys
	 * must match exactly, including case, punctuation and trailing spaces. With language "fr",
	 * "Close" gives "Fermer", but "close" or "Close." come back unchanged, and with language "es"
	 * every message comes back unchanged. A null msg is returned as null for other languages, but
	 * in the three handled languages the first msg.equals call throws NullPointerException.
	 */
	static String translate(String msg) {
		// Read on every call; nothing is cached here. Because it is compared with equals, only the
		// exact codes "fr", "nl" and "de" select a block, and a value such as "FR" or "fr_FR"
		// falls through to the untranslated return.
		String language = PlatformHelper.getPhoneLanguage();
		
		// Each language block is an else-if chain, so at most one replacement happens per call.
		// The French block holds 43 keys, the Dutch 43 and the German 44. A new message needs a
		// branch in every block where it should be translated, with the English key spelled
		// identically in each.
		if (language.equals("fr")) {
			// The English strings act as lookup keys and must stay identical to the text passed
			// in, so changing a key's spelling here means the old text no longer matches and comes
			// back in English.
			if(msg.equals("An error occured while getting the certificate signature.")) {
				msg = "Une erreur est survenue lors de l'obtention de la signature du certificat.";
			} else if(msg.equals("An error occured while getting the notification script.")) {
				msg = "Une erreur est survenue lors de l'obtention du script de notification.";
			} else if(msg.equals("An error occured while getting the startup script.")) {
				msg = "Une erreur est survenue lors de l'obtention du script de démarrage.";
			} else if(msg.equals("Annotation Message")) {
				msg = "Message du contenu";
			} else if(msg.equals("Available content")) {
				msg = "Contenus disponibles";
			} else if(msg.equals("Camera Error")) {
				msg = "Erreur caméra";
			} else if(msg.equals("Cannot start concurrent context synchronization.")) {
				msg = "Impossible de lancer deux synchronisations en même temps.";
			} else if(msg.equals("Close")) {
				msg = "Fermer";
			} else if(msg.equals("Content")) {
				msg = "Contenu";
			} else if(msg.equals("Downloading %s")) {
				msg = "Chargement de %s";
			} else if(msg.equals("Downloading content")) {
				msg = "Chargement du contenu";
			} else if(msg.equals("Error while downloading some of the content.")) {
				msg = "Erreur lors du téléchargement de contenu.";
			} else if(msg.equals("Error while getting an answer from the server.")) {
				msg = "Erreur lors de l'obtention d'une réponse du serveur.";
			} else if(msg.equals("Error while getting the model image thumbnail: Invalid image.")) {
				msg = "Erreur lors du téléchargement d'une vignette: Image invalide.";
			} else if(msg.equals("Error while getting the new models from the server (%d): %@")) {
				msg = "Erreur lors du téléchargement des nouveaux contenus du serveur (%1$d): %2$@";
			} else if(msg.equals("Error while parsing the answer of the server.")) {
				msg = "Erreur lors de l'analyse de la réponse du serveur.";
			} else if(msg.equals("Error while parsing the image data.")) {
				msg = "Erreur lors du chargement de l'image.";
			} else if(msg.equals("Invalid hit.")) {
				msg = "Reconnaissance invalide.";
			} else if(msg.equals("Invalid token.")) {
				msg = "Token invalide.";
			} else if(msg.equals("Loading AR contents")) {
				msg = "Chargement du contenu RA";
			} else if(msg.equals("Menu")) {
				// Entries whose translation equals the key, such as "Menu" here and "OK" below,
				// return the same text that falling through the chain would.
				msg = "Menu";
			} else if(msg.equals("No")) {
				msg = "Non";
			} else if(msg.equals("OK")) {
				msg = "OK";
			} else if(msg.equals("Server returned status code %d")) {
				msg = "Le serveur a retourné le code d'erreur %d";
			} else if(msg.equals("Test mode")) {
				msg = "Mode de test";
			} else if(msg.equals("Test models have been download. You can now follow the test procedure.")) {
				msg = "Les modèles de tests ont été téléchargé. Veuillez suivre la procédure de test.";
			} else if(msg.equals("Test models will be downloaded. A new message will appear when the download is finished.")) {
				msg = "Les modèles de tests sont en téléchargement. Un nouveau message apparaîtra quand le téléchargement est terminé.";
			} else if(msg.equals("The AR System is not yet ready to sync model.")) {
				msg = "Le système RA n'est pas disponible pour la synchronisation.";
			} else if(msg.equals("The recognized code wants to open the web page %@. Do you want to continue?")) {
				msg = "Le code reconnu veut ouvrir la page web %@. Voulez-vous continuer?";
			} else if(msg.equals("The server has not accepted the Model visual click hit request.")) {
				msg = "Le serveur n'a pas accepté le clic visuel.";
			} else if(msg.equals("The server has not accepted the QRCode visual click hit request.")) {
				msg = "Le serveur n'a pas accepté le clic QR Code.";
			} else if(msg.equals("The system is not yet loaded. Please retry later.")) {
				msg = "Le système n'est pas chargé. Veuillez réessayer plus tard.";
			} else if(msg.equals("This application is now using Ixtanix AR production servers.")) {
				msg = "Cette application utilise dès à présent les serveurs Ixtanix de production.";
			} else if(msg.equals("This application is now using Ixtanix AR test servers.")) {
				msg = "Cette application utilise dès à présent les serveurs Ixtanix de tests.";
			} else if(msg.equals("Unable to connect to camera: ")) {
				msg = "Impossible de se connecter à la caméra: ";
			} else if(msg.equals("Unable to connect to camera: Invalid input.")) {
				msg = "Impossible de se connecter à la caméra: Entrée invalide";
			} else if(msg.equals("Unable to connect to camera: No camera found.")) {
				msg = "Impossible de se connecter à la caméra: Aucune caméra trouvée.";
			} else if(msg.equals("Unable to initialize camera")) {
				msg = "Impossible d'initialiser la caméra";
			} else if(msg.equals("Unable to insert model: ")) {
				msg = "Impossible d'ajouter le modèle: ";
			} else if(msg.equals("Warning: this application is using Ixtanix AR test servers.")) {
				msg = "Attention: cette application utilise les serveurs Ixtanix de tests.";
			} else if(msg.equals("Web page")) {
				msg = "Page web";
			} else if(msg.equals("Ignore")) {
				msg = "Ignorer";
			} else if(msg.equals("Unable to load the AR activity")) {
				// Last French entry; an unmatched message leaves this chain with msg unchanged and
				// goes straight to the shared return.
				msg = "Impossible d'afficher la vue RA";
			}

		} else if (language.equals("nl")) {
			// Dutch block: same key set as the French one, except that the camera-connection and
			// insert-model keys take the "%@." form.
			if(msg.equals("An error occured while getting the certificate signature.")) {
				msg = "Er is een fout opgetreden bij het ophalen van het certificaat.";
			} else if(msg.equals("An error occured while getting the notification script.")) {
				msg = "Er is een fout opgetreden tijdens het ophalen van de bevestigingscode.";
			} else if(msg.equals("An error occured while getting the startup script.")) {
				msg = "Er is een fout opgetreden bij de startcode .";
			} else if(msg.equals("Annotation Message")) {
				msg = "Commentaar bericht";
			} else if(msg.equals("Available content")) {
				msg = "Beschikbare informatie";
			} else if(msg.equals("Camera Error")) {
				msg = "Camera fout";
			} else if(msg.equals("Cannot start concurrent context synchronization.")) {
				msg = "Kan de synchronisatie van informatie niet starten.";
			} else if(msg.equals("Close")) {
				msg = "Afsluiten";
			} else if(msg.equals("Content")) {
				msg = "Informatie";
			} else if(msg.equals("Downloading %s")) {
				msg = "Downloaden %s";
			} else if(msg.equals("Downloading content")) {
				msg = "Informatie downloaden";
			} else if(msg.equals("Error while downloading some of the content.")) {
				msg = "Fout bij het downloaden van informatie.";
			} else if(msg.equals("Error while getting an answer from the server.")) {
				msg = "Fout bij het verkrijgen van een antwoord van de server.";
			} else if(msg.equals("Error while getting the model image thumbnail: Invalid image.")) {
				msg = "Fout bij het verkrijgen van een thumbnail afbeelding: Foute afbeelding.";
			} else if(msg.equals("Error while getting the new models from the server (%d): %@")) {
				msg = "Fout bij het verkrijgen van nieuwe gegevens van de server (%1$d): %2$@";
			} else if(msg.equals("Error while parsing the answer of the server.")) {
				msg = "Fout bij het sturen van een antwoord naar de server.";
			} else if(msg.equals("Error while parsing the image data.")) {
				msg = "Fout bij het verkrijgen van de afbeelding.";
			} else if(msg.equals("Invalid hit.")) {
				msg = "Foute hit.";
			} else if(msg.equals("Invalid token.")) {
				msg = "Foute token.";
			} else if(msg.equals("Loading AR contents")) {
				msg = "Laad Augmented Reality informatie";
			} else if(msg.equals("Menu")) {
				msg = "Menu";
			} else if(msg.equals("No")) {
				msg = "Nee";
			} else if(msg.equals("OK")) {
				msg = "OK";
			} else if(msg.equals("Server returned status code %d")) {
				msg = "Server geeft volgende statuscode %d";
			} else if(msg.equals("Test mode")) {
				msg = "Test modus";
			} else if(msg.equals("Test models have been download. You can now follow the test procedure.")) {
				msg = "Test informatie is gedownload. U kan nu de test procedure volgen.";
			} else if(msg.equals("Test models will be downloaded. A new message will appear when the download is finished.")) {
				msg = "Test informatie wordt gedownload. Een nieuw bericht zal verschijnen wanneer de download is afgelopen.";
			} else if(msg.equals("The AR System is not yet ready to sync model.")) {
				msg = "Het Augmented Reality systeem is nog niet klaar met de informatie te syncroniseren.";
			} else if(msg.equals("The recognized code wants to open the web page %@. Do you want to continue?")) {
				msg = "Deze code wil een webpagina openen %@. Wil je verder gaan?";
			} else if(msg.equals("The server has not accepted the Model visual click hit request.")) {
				msg = "De server aanvaard de visual klik hit niet.";
			} else if(msg.equals("The server has not accepted the QRCode visual click hit request.")) {
				msg = "De server aanvaard de QR code niet.";
			} else if(msg.equals("The system is not yet loaded. Please retry later.")) {
				msg = "Het systeem is nog niet geladen. Probeer later opnieuw.";
			} else if(msg.equals("This application is now using Ixtanix AR production servers.")) {
				msg = "De applicatie gebruikt nu Ixtanix AR productie servers.";
			} else if(msg.equals("This application is now using Ixtanix AR test servers.")) {
				msg = "De applicatie gebruikt nu Ixtanix AR test servers.";
			} else if(msg.equals("Unable to connect to camera: %@.")) {
				msg = "Het is niet mogelijk om te verbinden met de camera: %@.";
			} else if(msg.equals("Unable to connect to camera: Invalid input.")) {
				msg = "Het is niet mogelijk om te verbinden met de camera: Ongeldige invoer.";
			} else if(msg.equals("Unable to connect to camera: No camera found.")) {
				msg = "Het is niet mogelijk om te verbinden met de camera: Geen camera gevonden.";
			} else if(msg.equals("Unable to initialize camera")) {
				msg = "Kan camera niet initialiseren";
			} else if(msg.equals("Unable to insert model %@.")) {
				msg = "Kan model niet toevoegen %@.";
			} else if(msg.equals("Warning: this application is using Ixtanix AR test servers.")) {
				msg = "Opgelet: deze applicatie gebruikt de Ixtanix AR test server.";
			} else if(msg.equals("Web page")) {
				msg = "Webpagina";
			} else if(msg.equals("Ignore")) {
				msg = "Negeren";
			} else if(msg.equals("Unable to load the AR activity")) {
				msg = "Niet in staat om de AR uitzicht laden";
			}
		} else if (language.equals("de")) {
			// German block: same keys as the Dutch block, plus one extra entry further down.
			if(msg.equals("An error occured while getting the certificate signature.")) {
				msg = "Fehler beim Abrufen der Zertifikatsignatur.";
			} else if(msg.equals("An error occured while getting the notification script.")) {
				msg = "Fehler beim Abrufen des Benachrichtigung-Skripts.";
			} else if(msg.equals("An error occured while getting the startup script.")) {
				msg = "Fehler beim Abrufen des Startskripts.";
			} else if(msg.equals("Annotation Message")) {
				msg = "Inhalt der Nachricht";
			} else if(msg.equals("Available content")) {
				msg = "Verfügbare Inhalte";
			} else if(msg.equals("Camera Error")) {
				msg = "Kamerafehler";
			} else if(msg.equals("Cannot start concurrent context synchronization.")) {
				msg = "Zusammenhang mit gleichzeitiger Synchronisierung kann nicht gestartet werden.";
			} else if(msg.equals("Close")) {
				msg = "Schließen";
			} else if(msg.equals("Content")) {
				msg = "Inhalt";
			} else if(msg.equals("Downloading %s")) {
				msg = "Herunterladen %s";
			} else if(msg.equals("Downloading content")) {
				msg = "Herunterladen der Inhalte";
			} else if(msg.equals("Error while downloading some of the content.")) {
				msg = "Fehler beim Herunterladen einige der Inhalte.";
			} else if(msg.equals("Error while getting an answer from the server.")) {
				msg = "Fehler beim Abrufen der Antwort vom Server.";
			} else if(msg.equals("Error while getting the model image thumbnail: Invalid image.")) {
				msg = "Fehler beim Abrufen der Bildminiatur Modell: Ungültiges Bild.";
			} else if(msg.equals("Error while getting the new models from the server (%d): %@")) {
				msg = "Fehler beim Abrufen der neuen Modelle vom server (%1$d): %2$@";
			} else if(msg.equals("Error while parsing the answer of the server.")) {
				msg = "Fehler beim Parsen der Antwort des Servers.";
			} else if(msg.equals("Error while parsing the image data.")) {
				msg = "Fehler beim Parsen der Bilddaten.";
			} else if(msg.equals("Invalid hit.")) {
				msg = "Ungültige Treffer.";
			} else if(msg.equals("Invalid token.")) {
				msg = "Ungültiges Token.";
			} else if(msg.equals("Loading AR contents")) {
				msg = "AR-Inhalt geladen";
			} else if(msg.equals("Menu")) {
				msg = "Menü";
			} else if(msg.equals("No")) {
				msg = "Nein";
			} else if(msg.equals("OK")) {
				msg = "OK";
			} else if(msg.equals("Server returned status code %d")) {
				msg = "Server zurückgegebene Statuscode %d";
			} else if(msg.equals("Test mode")) {
				msg = "Testmodus";
			} else if(msg.equals("Test models have been download. You can now follow the test procedure.")) {
				msg = "Testmodelle wurden herunterladen. Sie können jetzt die Test-Prozedur folgen.";
			} else if(msg.equals("Test models will be downloaded. A new message will appear when the download is finished.")) {
				msg = "Testmodelle werden heruntergeladen. Eine neue Nachricht wird angezeigt, wenn der Download abgeschlossen ist.";
			} else if(msg.equals("The AR System is not yet ready to sync model.")) {
				msg = "Das AR-System ist noch nicht bereit, Modell synchronisieren.";
			} else if(msg.equals("The recognized code wants to open the web page %@. Do you want to continue?")) {
				msg = "Der erkannte Code will die Webseite %@ öffnen. Möchten Sie fortfahren?";
			} else if(msg.equals("The server has not accepted the Model visual click hit request.")) {
				// As everywhere, only the key is compared; the replacement text is returned as
				// written and never checked against the key.
				msg = "Der Server hat nicht angenommen, dass das Modell klicken Sie auf visual Antrag getroffen.";
			} else if(msg.equals("The server has not accepted the QRCode visual click hit request.")) {
				msg = "Der Server hat nicht akzeptiert, dass die QRCode klicken Sie auf visual Antrag getroffen.";
			} else if(msg.equals("The system is not yet loaded. Please retry later.")) {
				msg = "Das System ist noch nicht geladen. Wiederholen Sie den Vorgang später.";
			} else if(msg.equals("This application is now using Ixtanix AR production servers.")) {
				msg = "Diese Anwendung nutzt jetzt Ixtanix AR-Produktions-Servern.";
			} else if(msg.equals("This application is now using Ixtanix AR test servers.")) {
				msg = "Diese Anwendung nutzt jetzt Ixtanix AR Testservern.";
			} else if(msg.equals("Unable to connect to camera: %@.")) {
				msg = "Keine Verbindung mit Kamera: %@.";
			} else if(msg.equals("Unable to connect to camera: Invalid input.")) {
				msg = "Keine Verbindung mit Kamera: Ungültiger Eintrag";
			} else if(msg.equals("Unable to connect to camera: No camera found.")) {
				msg = "Keine Verbindung mit Kamera: Keine Kamera gefunden.";
			} else if(msg.equals("Unable to initialize camera")) {
				msg = "Kann die Kamera nicht initialisieren";
			} else if(msg.equals("Unable to insert model %@.")) {
				msg = "Nicht in der Lage, Modell einfügen %@.";
			} else if(msg.equals("Warning: this application is using Ixtanix AR test servers.")) {
				msg = "Achtung: diese Anwendung ist Ixtanix AR Test-Server verwenden.";
			} else if(msg.equals("Web page")) {
				msg = "Web-Seite";
			} else if(msg.equals("Yes")) {
				msg = "Ja";
			} else if(msg.equals("Ignore")) {
				msg = "Ignorieren";
			} else if(msg.equals("Unable to load the AR activity")) {
				msg = "Unfähig, die AR-Aktivität zu laden";
			}
		}
		
		// Single exit point: msg holds either the replacement chosen above or the caller's
		// original reference, since the parameter is reassigned only on a match.
		return msg;
	}

}
