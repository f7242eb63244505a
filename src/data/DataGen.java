/*
 * Builds every data file of the game in memory and writes each one into the folder named by the
 * first argument. Each file is assembled in an Out, a big-endian DataOutputStream over a byte
 * buffer, mostly as int-length blocks, and write then dumps the finished bytes. Texts pass through
 * encode, which turns characters into glyph indices of CHARS, so every character used must have a
 * glyph. Palette pictures are built by hand in palettePng and zlibStored so their byte layout is
 * fixed, and scripts are checked against OPERANDS before they are written.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (font, texts, menus, pictures, music, tiles, sprites, levels and
 * scripts) into the folder given as the only argument, in the formats that the loaders read.
 * The build runs it before packaging; the pictures and music are plain placeholders.
 */
public class DataGen
{
	// ── Font: 5x7 glyphs, one base-32 digit per row of five pixels ──
	static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ9876543210.,-!?:'#*";
	/**
	 * One entry per character of CHARS, in the same order, read by font. Bit 4 of each row digit
	 * is the leftmost pixel: 'H' is 17, binary 10001, lighting columns 0 and 4, while '0' is an
	 * empty row and 'V' (31) a full one.
	 */
	static final String[] GLYPHS = {
		"EHHVHHH", "UHHUHHU", "EHGGGHE", "UHHHHHU", "VGGUGGV", "VGGUGGG", "EHGNHHF", "HHHVHHH",
		"E44444E", "72222IC", "HIKOKIH", "GGGGGGV", "HRLLHHH", "HHPLJHH", "EHHHHHE", "UHHUGGG",
		"EHHHLID", "UHHUKIH", "FGGE11U", "V444444", "HHHHHHE", "HHHHHA4", "HHHLLLA", "HHA4AHH",
		"HHHA444", "V1248GV", "EHHF12C", "EHHEHHE", "V124888", "68GUHHE", "VGU11HE", "26AIV22",
		"V2421HE", "EH1248V", "4C4444E", "EHJLPHE", "00000CC", "0000C48", "000V000", "4444404",
		"EH12404", "0CC0CC0", "4480000", "AVAAVA0", "0LEVEL0"
	};

	/**
	 * Language codes for the file names m<code>.dat and h<code><pair>.dat; position l here is also
	 * the row of TEXTS and LEVEL_TEXTS that main uses for that file.
	 */
	static final String[] LANGS = {"e", "f", "i", "g", "s"};

	// ── Game texts per language; |n new line, |c centre, |p new page ──
	static final String[][] TEXTS = {
		{"NEW GAME", "OPTIONS", "SOUND ON", "SOUND OFF", "BACK", "LOADING", "YES", "QUIT", "ITEMS", "NO",
		 "PAUSE", "CANCEL", "ALERT, HEALTH", "5: ACT", "#: MAP", "ITEM, COUNT",
		 "ABORT", "RESET", "RESUME", "MENU", "GAME", "MISSION COMPLETE", "LEVEL SELECT", "BRIEFING",
		 "CONTINUE", "MISSION FAILED", "A QUIET GAME", "PAUSE", "MISSION DETAILS", "HELP",
		 "|cHOW TO PLAY|n|nMOVE WITH THE ARROWS OR 2, 4, 6 AND 8. A KEY FIRST TURNS YOU, THEN STEPS."
		 + "|pFIRE OR 5 TAKES DOWN WHAT YOU FACE, WITH THE ITEM IN HAND OR BARE-HANDED."
		 + "|pFACING A PERSON, PICK A WAY WITH UP AND DOWN AND TRY IT WITH FIRE."
		 + "|pA GUARD WHO SEES YOU RAISES THE ALERT. AT RED ALERT HE HURTS YOU.|p# SHOWS THE MAP.",
		 "DEBRIEFING", "OTHERS DOWN: ", "|nTARGETS: ", "|nTARGETS DOWN: ", "|nALARMS: ", "|n|nRATING: ",
		 "BUTCHER", "SOLDIER", "PROFESSIONAL", "SHADOW",
		 "YOU LEFT A TRAIL OF BODIES. NO ONE WILL HIRE YOU AGAIN.", "THE WORK IS DONE, BUT LOUDLY.",
		 "CLEAN WORK. YOU WILL BE CALLED AGAIN.", "NO ONE EVER SAW YOU. A PERFECT RECORD.",
		 "ABOUT", "|cA SMALL GAME OF STEALTH.|n|nVERSION ", "THE QUIET WAY",
		 "|cTHE END|n|nALL EIGHT MISSIONS ARE DONE. THANK YOU FOR PLAYING.",
		 "YOU", "GUARD", "TARGET", "PERSON", "ITEM", "WALL", "FLOOR",
		 "BARE HANDS", "PISTOL", "WIRE", "KEY", "PASS", "KEY CARD", "COIN", "MAP", "RADIO", "MISSION"},
		{"NOUVEAU JEU", "OPTIONS", "SON OUI", "SON NON", "RETOUR", "CHARGEMENT", "OUI", "QUITTER", "OBJETS", "NON",
		 "PAUSE", "ANNULER", "ALERTE, SANTE", "5: AGIR", "#: CARTE", "OBJET, NOMBRE",
		 "ABANDON", "EFFACER", "REPRENDRE", "MENU", "JEU", "MISSION REUSSIE", "NIVEAUX", "BRIEFING",
		 "CONTINUER", "MISSION RATEE", "UN JEU DISCRET", "PAUSE", "DETAILS", "AIDE",
		 "|cCOMMENT JOUER|n|nMARCHEZ AVEC LES FLECHES OU 2, 4, 6 ET 8. UNE TOUCHE TOURNE, PUIS AVANCE."
		 + "|pFEU OU 5 ABAT CE QUE VOUS FAITES FACE, AVEC OBJET OU A MAINS NUES."
		 + "|pFACE A UNE PERSONNE, CHOISISSEZ AVEC HAUT ET BAS, PUIS FEU."
		 + "|pUN GARDE QUI VOUS VOIT DONNE L'ALERTE. EN ALERTE ROUGE IL FRAPPE.|p# MONTRE LA CARTE.",
		 "RAPPORT", "AUTRES: ", "|nCIBLES: ", "|nCIBLES ABATTUES: ", "|nALARMES: ", "|n|nNOTE: ",
		 "BOUCHER", "SOLDAT", "PRO", "OMBRE",
		 "TROP DE CORPS. PLUS PERSONNE NE VOUS ENGAGE.", "LE TRAVAIL EST FAIT, MAIS BRUYANT.",
		 "DU TRAVAIL PROPRE. ON VOUS RAPPELLERA.", "PERSONNE NE VOUS A VU. PARFAIT.",
		 "A PROPOS", "|cUN PETIT JEU DISCRET.|n|nVERSION ", "LA VOIE CALME",
		 "|cFIN|n|nLES HUIT MISSIONS SONT FAITES. MERCI.",
		 "VOUS", "GARDE", "CIBLE", "PERSONNE", "OBJET", "MUR", "SOL",
		 "MAINS NUES", "PISTOLET", "FIL", "CLE", "LAISSEZ-PASSER", "CARTE CLE", "PIECE", "PLAN", "RADIO", "MISSION"},
		{"NUOVO GIOCO", "OPZIONI", "SUONO SI", "SUONO NO", "INDIETRO", "CARICAMENTO", "SI", "ESCI", "OGGETTI", "NO",
		 "PAUSA", "ANNULLA", "ALLARME, SALUTE", "5: AGIRE", "#: MAPPA", "OGGETTO, NUMERO",
		 "ABBANDONA", "AZZERA", "RIPRENDI", "MENU", "GIOCO", "MISSIONE COMPIUTA", "LIVELLI", "BRIEFING",
		 "CONTINUA", "MISSIONE FALLITA", "UN GIOCO SILENZIOSO", "PAUSA", "DETTAGLI", "AIUTO",
		 "|cCOME GIOCARE|n|nMUOVITI CON LE FRECCE O 2, 4, 6 E 8. UN TASTO PRIMA GIRA, POI AVANZA."
		 + "|pFUOCO O 5 ABBATTE CHI HAI DAVANTI, CON OGGETTO O A MANI NUDE."
		 + "|pDAVANTI A UNA PERSONA SCEGLI CON SU E GIU, POI FUOCO."
		 + "|pUNA GUARDIA CHE TI VEDE DA L'ALLARME. IN ALLARME ROSSO COLPISCE.|p# MOSTRA LA MAPPA.",
		 "RAPPORTO", "ALTRI: ", "|nBERSAGLI: ", "|nBERSAGLI ABBATTUTI: ", "|nALLARMI: ", "|n|nVOTO: ",
		 "MACELLAIO", "SOLDATO", "PROFESSIONISTA", "OMBRA",
		 "TROPPI CORPI. NESSUNO TI CHIAMERA PIU.", "LAVORO FATTO, MA RUMOROSO.",
		 "LAVORO PULITO. TI CHIAMERANNO ANCORA.", "NESSUNO TI HA VISTO. PERFETTO.",
		 "INFO", "|cUN PICCOLO GIOCO SILENZIOSO.|n|nVERSIONE ", "LA VIA CALMA",
		 "|cFINE|n|nLE OTTO MISSIONI SONO FATTE. GRAZIE.",
		 "TU", "GUARDIA", "BERSAGLIO", "PERSONA", "OGGETTO", "MURO", "PAVIMENTO",
		 "MANI NUDE", "PISTOLA", "FILO", "CHIAVE", "PASS", "TESSERA", "MONETA", "MAPPA", "RADIO", "MISSIONE"},
		{"NEUES SPIEL", "OPTIONEN", "TON AN", "TON AUS", "ZURUECK", "LADEN", "JA", "ENDE", "GEGENSTAENDE", "NEIN",
		 "PAUSE", "ABBRECHEN", "ALARM, GESUNDHEIT", "5: HANDELN", "#: KARTE", "GEGENSTAND, ZAHL",
		 "AUFGEBEN", "LOESCHEN", "WEITER", "MENU", "SPIEL", "AUFTRAG ERFUELLT", "LEVELWAHL", "EINSATZ",
		 "WEITER", "AUFTRAG GESCHEITERT", "EIN LEISES SPIEL", "PAUSE", "DETAILS", "HILFE",
		 "|cSO GEHT ES|n|nGEHE MIT DEN PFEILEN ODER 2, 4, 6 UND 8. EINE TASTE DREHT ERST, DANN GEHT ES."
		 + "|pFEUER ODER 5 SCHALTET AUS, WAS VOR DIR STEHT, MIT GEGENSTAND ODER MIT BLOSSEN HAENDEN."
		 + "|pVOR EINER PERSON WAEHLE MIT OBEN UND UNTEN, DANN FEUER."
		 + "|pEIN WAECHTER, DER DICH SIEHT, GIBT ALARM. BEI ROTEM ALARM SCHLAEGT ER.|p# ZEIGT DIE KARTE.",
		 "BERICHT", "ANDERE: ", "|nZIELE: ", "|nZIELE AUS: ", "|nALARME: ", "|n|nWERTUNG: ",
		 "METZGER", "SOLDAT", "PROFI", "SCHATTEN",
		 "ZU VIELE OPFER. NIEMAND HOLT DICH WIEDER.", "DIE ARBEIT IST GETAN, ABER LAUT.",
		 "SAUBERE ARBEIT. MAN RUFT DICH WIEDER.", "NIEMAND HAT DICH GESEHEN. PERFEKT.",
		 "INFO", "|cEIN KLEINES LEISES SPIEL.|n|nVERSION ", "DER LEISE WEG",
		 "|cENDE|n|nALLE ACHT AUFTRAEGE SIND ERLEDIGT. DANKE.",
		 "DU", "WAECHTER", "ZIEL", "PERSON", "GEGENSTAND", "WAND", "BODEN",
		 "BLOSSE HAENDE", "PISTOLE", "DRAHT", "SCHLUESSEL", "AUSWEIS", "KARTE", "MUENZE", "PLAN", "FUNK", "AUFTRAG"},
		{"NUEVO JUEGO", "OPCIONES", "SONIDO SI", "SONIDO NO", "VOLVER", "CARGANDO", "SI", "SALIR", "OBJETOS", "NO",
		 "PAUSA", "CANCELAR", "ALERTA, SALUD", "5: ACTUAR", "#: MAPA", "OBJETO, CANTIDAD",
		 "ABANDONAR", "BORRAR", "SEGUIR", "MENU", "JUEGO", "MISION CUMPLIDA", "NIVELES", "INFORME",
		 "CONTINUAR", "MISION FALLIDA", "UN JUEGO SIGILOSO", "PAUSA", "DETALLES", "AYUDA",
		 "|cCOMO JUGAR|n|nMUEVETE CON LAS FLECHAS O 2, 4, 6 Y 8. UNA TECLA PRIMERO GIRA, LUEGO AVANZA."
		 + "|pFUEGO O 5 DERRIBA LO QUE TIENES DELANTE, CON OBJETO O CON LAS MANOS."
		 + "|pANTE UNA PERSONA ELIGE CON ARRIBA Y ABAJO, LUEGO FUEGO."
		 + "|pUN GUARDIA QUE TE VE DA LA ALERTA. EN ALERTA ROJA GOLPEA.|p# MUESTRA EL MAPA.",
		 "BALANCE", "OTROS: ", "|nOBJETIVOS: ", "|nOBJETIVOS CAIDOS: ", "|nALARMAS: ", "|n|nNOTA: ",
		 "CARNICERO", "SOLDADO", "PROFESIONAL", "SOMBRA",
		 "DEMASIADOS CUERPOS. NADIE TE LLAMARA.", "TRABAJO HECHO, PERO RUIDOSO.",
		 "TRABAJO LIMPIO. TE LLAMARAN OTRA VEZ.", "NADIE TE VIO. PERFECTO.",
		 "ACERCA DE", "|cUN PEQUENO JUEGO SIGILOSO.|n|nVERSION ", "EL CAMINO TRANQUILO",
		 "|cFIN|n|nLAS OCHO MISIONES ESTAN HECHAS. GRACIAS.",
		 "TU", "GUARDIA", "OBJETIVO", "PERSONA", "OBJETO", "MURO", "SUELO",
		 "MANOS", "PISTOLA", "CABLE", "LLAVE", "PASE", "TARJETA", "MONEDA", "PLANO", "RADIO", "MISION"}
	};

	// ── Level texts per language: briefing, its second page, details, then the four event texts and
	// the full-screen note ──
	static final String[][] LEVEL_TEXTS = {
		{"|cMISSION ", "|n|nYOUR TARGET WAITS ON THIS FLOOR. TAKE HIM DOWN.",
		 "|pA GUARD WALKS HIS ROUND. A PERSON IN THE CORNER MAY HELP YOU.",
		 "TARGET: THE MAN IN RED.|nGUARDS: ONE.|nAN ITEM LIES ON THE FLOOR.",
		 "FIND THE TARGET", "YOU WHISTLE", "HE HELPS YOU", "HE CALLS THE GUARD",
		 "|cA NOTE|n|nTHE TARGET IS ALONE TONIGHT."},
		{"|cMISSION ", "|n|nVOTRE CIBLE ATTEND A CET ETAGE. ABATTEZ-LA.",
		 "|pUN GARDE FAIT SA RONDE. UNE PERSONNE DANS LE COIN PEUT AIDER.",
		 "CIBLE: L'HOMME EN ROUGE.|nGARDES: UN.|nUN OBJET EST AU SOL.",
		 "TROUVEZ LA CIBLE", "VOUS SIFFLEZ", "IL VOUS AIDE", "IL APPELLE LE GARDE",
		 "|cUN MOT|n|nLA CIBLE EST SEULE CE SOIR."},
		{"|cMISSIONE ", "|n|nIL BERSAGLIO ASPETTA A QUESTO PIANO. ABBATTILO.",
		 "|pUNA GUARDIA FA IL GIRO. UNA PERSONA NELL'ANGOLO PUO AIUTARE.",
		 "BERSAGLIO: L'UOMO IN ROSSO.|nGUARDIE: UNA.|nUN OGGETTO E A TERRA.",
		 "TROVA IL BERSAGLIO", "FISCHI", "TI AIUTA", "CHIAMA LA GUARDIA",
		 "|cUN BIGLIETTO|n|nIL BERSAGLIO E SOLO STASERA."},
		{"|cAUFTRAG ", "|n|nDEIN ZIEL WARTET AUF DIESER ETAGE. SCHALTE ES AUS.",
		 "|pEIN WAECHTER GEHT SEINE RUNDE. EINE PERSON IN DER ECKE HILFT VIELLEICHT.",
		 "ZIEL: DER MANN IN ROT.|nWAECHTER: EINER.|nEIN GEGENSTAND LIEGT AM BODEN.",
		 "FINDE DAS ZIEL", "DU PFEIFST", "ER HILFT DIR", "ER RUFT DEN WAECHTER",
		 "|cEINE NOTIZ|n|nDAS ZIEL IST HEUTE ALLEIN."},
		{"|cMISION ", "|n|nTU OBJETIVO ESPERA EN ESTA PLANTA. DERRIBALO.",
		 "|pUN GUARDIA HACE SU RONDA. UNA PERSONA EN LA ESQUINA PUEDE AYUDAR.",
		 "OBJETIVO: EL HOMBRE DE ROJO.|nGUARDIAS: UNO.|nHAY UN OBJETO EN EL SUELO.",
		 "BUSCA EL OBJETIVO", "SILBAS", "TE AYUDA", "LLAMA AL GUARDIA",
		 "|cUNA NOTA|n|nEL OBJETIVO ESTA SOLO ESTA NOCHE."}
	};

	/**
	 * The five language names come first, in LANGS order, so the entry ids 0 to 4 of menu 6 in
	 * menus() point at them while these start-up texts are the loaded ones.
	 */
	static final String[] START_TEXTS = {"ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL",
		"|cA QUIET GAME OF STEALTH", "|cCHOOSE YOUR LANGUAGE"};

	// Operand count of each script opcode, as TileLevel.runScript reads them
	static final int[] OPERANDS = new int[78];
	static {
		// Pairs of opcode and operand count, unrolled into OPERANDS below; opcodes absent here
		// keep 0 operands. The array has 78 slots because the largest opcode listed is 77, and a
		// script opcode above it throws in scripts().
		int[] sizes = {1, 2, 2, 2, 3, 1, 8, 0, 9, 0, 10, 0, 11, 2, 12, 1, 13, 2, 14, 2, 15, 2, 16, 2, 17, 3,
			19, 3, 21, 1, 22, 2, 23, 3, 24, 0, 25, 2, 26, 2, 28, 1, 29, 2, 30, 2, 31, 1, 32, 0, 33, 1,
			35, 2, 36, 2, 37, 2, 38, 2, 39, 2, 40, 2, 41, 1, 43, 4, 45, 3, 47, 2, 48, 1, 49, 1, 50, 1,
			51, 2, 52, 2, 58, 3, 60, 2, 62, 2, 64, 2, 65, 0, 66, 2, 67, 3, 68, 3, 69, 2, 70, 2, 71, 2,
			72, 2, 73, 2, 76, 1, 77, 1};
		for(int i = 0; i < sizes.length; i += 2)
			OPERANDS[sizes[i]] = sizes[i + 1];
	}

	// Unit types: 0 player, 3 target, 5 item, 6 person, 9 guard, 20-23 a prop of each stage
	static final int PLAYER = 0, TARGET = 3, ITEM = 5, PERSON = 6, GUARD = 9, PROP = 20;
	/**
	 * Register and layer numbers that the scripts below pass as operands; naming them keeps the
	 * scripts that set and test the same register in agreement.
	 */
	static final int MARKED_LAYER = 3, SIGHT = 60, SUSPICION = 61, NOTE_SHOWN = 62, OFFERED = 50;

	/**
	 * Output folder, set first thing in main; write resolves every file name against it. Inside
	 * Out the name out means the inherited stream instead.
	 */
	static File out;

	public static void main(String[] args) throws IOException
	{
		out = new File(args[0]);
		out.mkdirs();
		font();
		write("/lm.dat", texts(START_TEXTS));
		for(int l = 0; l < 5; l++)
		{
			// One game-text file and two level-text files per language; pair 1 numbers its
			// missions 1 to 4 and pair 2 numbers them 5 to 8, as levelTexts computes.
			write("/m" + LANGS[l] + ".dat", texts(gameTexts(l)));
			for(int pair = 1; pair <= 2; pair++)
				write("/h" + LANGS[l] + pair + ".dat", texts(levelTexts(l, pair)));
		}
		menus();
		// Placeholder pictures, a single transparent pixel each.
		for(String name : new String[] {"eidos", "io", "morpheme", "splash", "title"})
			write("/" + name + ".png", png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
		// Each tune is the same silent bar from midi().
		for(String name : new String[] {"theme", "passive", "amber_alert", "red_alert"})
			write("/" + name + ".mid", midi());
		common();
		// The two tile sets share their shapes and differ only in the colours that tiles() maps
		// tile 0's pair to.
		for(int pair = 1; pair <= 2; pair++)
			write("/t" + pair + ".dat", tiles(pair));
		for(int stage = 1; stage <= 4; stage++)
		{
			// A one-colour sprite sheet whose colour grows with the stage: stage 1 adds 0x202000
			// to 0x606060 for 0x808060, stage 4 adds 0x808000 for 0xe0e060.
			write("/g" + stage + ".dat", spriteSheet(new int[] {0x606060 + stage * 0x202000}));
			write("/s" + stage + ".dat", stage(stage));
		}
	}

	// ── Texts ──
	static String[] gameTexts(int l)
	{
		// A language with a missing or extra entry stops the build here, since one entry too few
		// or too many would shift every later id.
		if(TEXTS[l].length != 66)
			throw new IllegalStateException("language " + LANGS[l] + " has " + TEXTS[l].length + " texts");
		// 73 entries: ids 0 to 64 are copied unchanged, and the last source entry, the word for
		// mission, becomes eight titles at ids 65 to 72, so English gives "MISSION 1" to "MISSION
		// 8". Menu 7 in menus() uses id 65.
		String[] t = new String[73];
		System.arraycopy(TEXTS[l], 0, t, 0, 65);
		for(int i = 0; i < 8; i++)
			t[65 + i] = TEXTS[l][65] + " " + (i + 1);
		return t;
	}

	/**
	 * Builds the 27 entries of one level-text file: ids 0 to 7 alternate briefing and details for
	 * the pair's four missions, 8 to 11 hold the event texts, 12 to 25 are empty and 26 is the
	 * note.
	 */
	static String[] levelTexts(int l, int pair)
	{
		String[] lt = LEVEL_TEXTS[l];
		String[] t = new String[27];
		for(int i = 0; i < 4; i++)
		{
			// Title, mission number and both briefing pages go into one entry, the second page
			// joined by its leading |p. For pair 2 and i = 0 the number is (2 - 1) * 4 + 0 + 1 =
			// 5.
			t[2 * i] = lt[0] + ((pair - 1) * 4 + i + 1) + lt[1] + lt[2];
			// Every mission in the pair gets the same details text.
			t[2 * i + 1] = lt[3];
		}
		for(int e = 0; e < 4; e++)
			t[8 + e] = lt[4 + e];
		// An empty string encodes to no bytes, so these ids get equal start and end offsets in
		// texts().
		for(int e = 12; e < 26; e++)
			t[e] = "";
		t[26] = lt[8];
		return t;
	}

	/**
	 * Turns a text into font bytes: a CHARS index per character ('A' is 0), 255 for a space, and
	 * for '|' the byte 254 followed by the next character's own code, so "|c" becomes 254, 99. A
	 * '|' as the last character throws, since the lookahead runs past the string.
	 */
	static byte[] encode(String s)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '|')
			{
				b.write(254);
				b.write(s.charAt(++i));
			}
			else if(c == ' ')
				b.write(255);
			else if(CHARS.indexOf(c) < 0)
				throw new IllegalArgumentException("no glyph for " + c + " in " + s);
			else
				b.write(CHARS.indexOf(c));
		}
		return b.toByteArray();
	}

	/**
	 * Output is the encoded entries concatenated into one int-length block, then the count of
	 * offsets (entries + 1) and each offset as a short. Entry i spans offsets[i] to offsets[i +
	 * 1], the slice Game.text decodes; for the entries "NO" and "YES" the offsets are 0, 2, 5.
	 * Offsets past 32767 wrap negative in the short cast.
	 */
	static byte[] texts(String[] entries) throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		short[] offsets = new short[entries.length + 1];
		for(int i = 0; i < entries.length; i++)
		{
			all.write(encode(entries[i]));
			offsets[i + 1] = (short)all.size();
		}
		Out o = new Out();
		o.block(all.toByteArray());
		o.writeInt(offsets.length);
		for(short s : offsets)
			o.writeShort(s);
		return o.bytes();
	}

	/**
	 * Font file: three header bytes, the characters by writeUTF (a two-byte length, then modified
	 * UTF-8), a 5 per character equal to the glyph images' width, a 1 per character, then one PNG
	 * block per glyph. The blocks name no character, so their order must follow CHARS.
	 */
	static void font() throws IOException
	{
		Out o = new Out();
		o.write(0);
		o.write(8);
		o.write(9);
		o.writeUTF(CHARS);
		for(int i = 0; i < CHARS.length(); i++)
			o.write(5);
		// one row down, so the letters sit between the menu cursor's two lines
		for(int i = 0; i < CHARS.length(); i++)
			o.write(1);
		for(String g : GLYPHS)
		{
			BufferedImage img = new BufferedImage(5, 7, BufferedImage.TYPE_INT_ARGB);
			for(int y = 0; y < 7; y++)
			{
				int row = Character.digit(g.charAt(y), 32);
				for(int x = 0; x < 5; x++)
					if((row >> (4 - x) & 1) != 0)
						img.setRGB(x, y, 0xffffffff);
			}
			o.block(png(img));
		}
		write("/f.dat", o.bytes());
	}

	// ── Menus and the soft keys ──
	static void menus() throws IOException
	{
		// Writes s.dat: an 80x12 bar picture, the key strip, then the menu table between zero
		// words.
		Out o = new Out();
		o.block(png(box(80, 12, 0x8a1010)));
		// Four 21x21 cells stacked in a 21x84 image; cell i gets a 13x13 square from pixel 4 to 16
		// on each axis inside a 4-pixel transparent rim.
		BufferedImage keys = new BufferedImage(21, 84, BufferedImage.TYPE_INT_ARGB);
		int[] keyColors = {0x30c030, 0xc03030, 0x3060c0, 0xc0c030};
		for(int i = 0; i < 4; i++)
			for(int y = 4; y < 17; y++)
				for(int x = 4; x < 17; x++)
					keys.setRGB(x, i * 21 + y, 0xff000000 | keyColors[i]);
		o.block(png(keys));
		o.writeInt(0);
		// Each menu is written as a length byte and its text ids. Menu 0 gives NEW GAME, HELP,
		// OPTIONS, ABOUT and QUIT in English; Game.toMainMenu waits for menu 6 before choosing a
		// language and for menu 0 after.
		int[][] menus = {{0, 29, 1, 45, 7}, {4, 2, 17}, {6, 9}, {6, 9}, {8, 18, 28, 29, 2, 16}, {0, 1},
			{0, 1, 2, 3, 4}, {65}, {6, 9}};
		for(int[] m : menus)
		{
			o.write(m.length);
			for(int v : m)
				o.write(v);
		}
		o.writeInt(0);
		o.write(0);
		write("/s.dat", o.bytes());
	}

	// ── g.dat: the HUD, icons, items, shared sprites, unit data, frame sets and global scripts ──
	static void common() throws IOException
	{
		// The order of these writes is the layout of g.dat, so inserting or moving one block
		// shifts everything after it.
		Out o = new Out();
		o.writeInt(0);
		o.writeInt(0);
		BufferedImage hud = box(176, 18, 0x202830);
		// Two transparent windows are cut into the HUD bar: 27x8 at (29, 5) and 10x8 at (4, 5).
		clear(hud, 29, 5, 27, 8);
		clear(hud, 4, 5, 10, 8);
		o.block(png(hud));
		o.writeInt(0xd02020);
		o.writeInt(0xe0a020);
		o.writeInt(0x20c040);
		// Clearing the inner 29x29 of a 31x31 box leaves a one-pixel grey border.
		BufferedImage overlay = box(31, 31, 0x404040);
		clear(overlay, 1, 1, 29, 29);
		o.block(png(overlay));
		int[] frame = {0x808080};
		// Index 1 is the grey and 0 transparent: the first picture keeps the 3 left columns and 3
		// top rows, an upper-left corner; the second keeps the left columns and rows 15 to 17, a
		// lower-left corner.
		o.block(palettePng(18, 18, frame, (x, y) -> x < 3 || y < 3 ? 1 : 0));
		o.block(palettePng(18, 18, frame, (x, y) -> x < 3 || y > 14 ? 1 : 0));
		int[] icons = {0x505050, 0xb0a080, 0x808060, 0xe0c020, 0xffffff, 0x3070ff, 0xff3030, 0x30d030, 0xffff00};
		o.write(icons.length);
		// Icon i takes rows 3i to 3i + 2 of a 3-pixel-wide strip; pixel p of 0 to 8 lands at
		// column p % 3 and row p / 3, so p = 5 is column 2 of the middle row.
		BufferedImage strip = new BufferedImage(3, 3 * icons.length, BufferedImage.TYPE_INT_ARGB);
		for(int i = 0; i < icons.length; i++)
			for(int p = 0; p < 9; p++)
				strip.setRGB(p % 3, i * 3 + p / 3, 0xff000000 | icons[i]);
		o.block(png(strip));
		// Six 12x10 item pictures of one flat colour each.
		int[] itemColors = {0xd0a080, 0x303030, 0xa0a0a0, 0xe0c020, 0x4080e0, 0x30c060};
		for(int c : itemColors)
			o.block(png(box(12, 10, c)));
		// Nine items: count, three registers, three chances, icon. A chance is in percent for the
		// actions 2 to 4: a draw of 0 to 99 at or under it succeeds, so -1 never does
		int[][] items = {{0, 0, 0, 0, 0, 0, 0, 0}, {6, -1, 0, 0, 100, 50, -1, 1}, {0, 0, 0, 0, 0, 0, 0, 2},
			{0, 0, 0, 0, 0, 0, 0, 3}, {0, 0, 0, 0, 0, 0, 0, 4}, {0, 0, 0, 0, 0, 0, 0, 5},
			{3, 0, 0, 0, 0, 0, 0, 3}, {0, 0, 0, 0, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 0, 0, 4}};
		// Byte size of the item table, 9 items of 8 bytes; negative values go out as their low
		// byte, so -1 becomes 255. In item 1 the chance 100 lets every draw succeed and 50 lets
		// the 51 draws 0 to 50 succeed.
		o.writeInt(72);
		for(int[] item : items)
			for(int v : item)
				o.write(v);
		// Written inline, not as a block: five colours give ten figures, colour c as figures 2c
		// and 2c + 1.
		o.write(spriteSheet(new int[] {0x202020, 0x3070ff, 0xff3030, 0xffff00, 0x30d030}));
		// Unit data: height, climb, speed, flags, part count, first sprite
		byte[] units = new byte[24 * 6];
		// Each first sprite picks one colour of that sheet: player 0 is 0x202020, guard 2 blue,
		// target 4 red, item 6 yellow and person 8 green, the same colours that tiles() gives the
		// guard, target, item and person on the map.
		unit(units, PLAYER, 30, 9, 3, 0, 0);
		unit(units, GUARD, 30, 9, 6, 0, 2);
		unit(units, TARGET, 30, 9, 6, 0, 4);
		unit(units, ITEM, 6, 0, 6, 8, 6);
		unit(units, PERSON, 30, 9, 6, 0, 8);
		int[] propSlots = {94, 104, 121, 145};
		// Rows 20 to 23 are the prop types that stage() places, one per stage.
		for(int s = 0; s < 4; s++)
			unit(units, PROP + s, 24, 0, 6, 0, propSlots[s]);
		o.block(units);
		// Frame sets: one of four facings, the left picture for facings 0 and 3, its mirror for 1 and 2
		o.writeInt(0);
		o.write(1);
		o.write(1);
		o.write(new byte[] {0, 1, 1, 0});
		// The opcode table goes into g.dat as a count and one byte per opcode, so the reader gets
		// the same operand counts scripts() checked against.
		o.writeInt(OPERANDS.length);
		for(int n : OPERANDS)
			o.write(n);
		o.block(scripts(0, globalScripts()));
		write("/g.dat", o.bytes());
	}

	/**
	 * Fills row type of the units table, six bytes from type * 6; with 24 rows, types up to 23 fit
	 * and PROP + 3 is the last. Part count is always 1, and values above 127 wrap in the byte
	 * cast.
	 */
	static void unit(byte[] units, int type, int height, int climb, int speed, int flags, int sprite)
	{
		byte[] row = {(byte)height, (byte)climb, (byte)speed, (byte)flags, 1, (byte)sprite};
		System.arraycopy(row, 0, units, type * 6, 6);
	}

	/**
	 * A sprite sheet as loadSpriteSheet reads it: per colour a figure and its mirror (the second
	 * marked as a repeat of the first), then one PNG template and one packet per figure.
	 */
	static byte[] spriteSheet(int[] colors) throws IOException
	{
		// The header int is the byte size of the records that follow, four per figure, so one
		// colour gives 8.
		Out o = new Out();
		o.writeInt(colors.length * 2 * 4);
		// The third byte is i & 1: 0 for a figure, 1 for its mirror.
		for(int i = 0; i < colors.length * 2; i++)
			o.write(new byte[] {-6, 19, (byte)(i & 1), 0});
		// Index 0 is transparent through the tRNS chunk, 1 is 0xe0b090 for the head, and colour c
		// sits at 2 + c.
		int[] palette = new int[colors.length + 2];
		palette[1] = 0xe0b090;
		System.arraycopy(colors, 0, palette, 2, colors.length);
		template(o, palette);
		for(int c = 0; c < colors.length; c++)
		{
			// A copy of c that the lambda may capture, as c itself changes each pass.
			int index = c + 2;
			// A 12x28 figure: rows 0 to 7 are the head, columns 3 to 8 plus the pixel (2, 4), in
			// index 1; rows 8 to 27 fill columns 2 to 9 with the figure's colour.
			packet(o, 12, 28, (x, y) -> y < 8 ? (x >= 3 && x < 9 ? 1 : x == 2 && y == 4 ? 1 : 0)
				: x >= 2 && x < 10 ? index : 0);
		}
		return o.bytes();
	}

	/**
	 * Palette index of each pixel; zlibStored keeps only its low byte.
	 */
	interface Pixels { int at(int x, int y); }

	/**
	 * Writes the parts of a 1x1 palette PNG shared by the packets after it: the signature, the
	 * IHDR bytes from offset 11 (last length byte, type, width, height, bit depth, colour type),
	 * the word IDAT, a short, the PLTE and tRNS chunks whole and the IEND chunk. Pixel data comes
	 * from the packets.
	 */
	static void template(Out o, int[] palette) throws IOException
	{
		byte[] png = palettePng(1, 1, palette, (x, y) -> 0);
		o.write(png, 0, 8);
		o.write(png, 11, 15);
		o.write(new byte[] {'I', 'D', 'A', 'T'});
		// Offset 33 is where the chunk after IHDR starts: 8 signature bytes plus a 25-byte IHDR
		// chunk.
		int between = 33;
		int idat = between;
		// Steps over each chunk by its big-endian length plus 12 bytes of length, type and CRC
		// until the type starts with "ID"; with PLTE and tRNS in between, this passes both.
		while(!(png[idat + 4] == 'I' && png[idat + 5] == 'D'))
			idat += 12 + ((png[idat] & 255) << 24 | (png[idat + 1] & 255) << 16 | (png[idat + 2] & 255) << 8 | png[idat + 3] & 255);
		// The short is the PLTE chunk's full size, because idat - 33 covers PLTE plus the 13-byte
		// tRNS chunk; a 9-colour palette gives 12 + 27 = 39.
		o.writeShort(idat - between - 13);
		o.write(png, between, idat - between);
		// IEND is the last 12 bytes of the PNG.
		o.write(png, png.length - 12, 12);
	}

	/**
	 * A packet: the zlib data's length as a short, the data, then width and height as shorts. A
	 * 36x60 tile gives 37 * 60 = 2220 raw bytes plus 11 of zlib framing, 2231.
	 */
	static void packet(Out o, int w, int h, Pixels p) throws IOException
	{
		byte[] data = zlibStored(w, h, p);
		o.writeShort(data.length);
		o.write(data);
		o.writeShort(w);
		o.writeShort(h);
	}

	// ── t1.dat and t2.dat: colour pairs, the map icon table and the tile set ──
	static final int[] TILE_HEIGHTS = {6, 42, 12, 6};
	/**
	 * Side and top colour of each tile; tile t uses palette index 1 + 2t for the side and 2 + 2t
	 * for the top.
	 */
	static final int[][] TILE_COLORS = {{0x707070, 0x909090}, {0x806040, 0xa08060}, {0x606060, 0x909070},
		{0xc0a020, 0xe0c040}};

	static byte[] tiles(int pair) throws IOException
	{
		Out o = new Out();
		// Recolour pairs, written as a count then from and to per colour: tile 0's two colours map
		// to a blue-grey pair in t1.dat and a reddish pair in t2.dat.
		int[] from = TILE_COLORS[0], to = pair == 1 ? new int[] {0x506070, 0x7090a0} : new int[] {0x705050, 0xa07070};
		o.write(from.length);
		for(int i = 0; i < from.length; i++)
		{
			o.writeInt(from[i]);
			o.writeInt(to[i]);
		}
		// Map icon per unit type, -1 for none: player, guard, target, person and item take icons 4
		// to 8 of the strip in common(), and entries 36 to 39 take icons 0 to 3.
		byte[] map = new byte[36 + 4];
		java.util.Arrays.fill(map, (byte)-1);
		map[PLAYER] = 4;
		map[GUARD] = 5;
		map[TARGET] = 6;
		map[PERSON] = 7;
		map[ITEM] = 8;
		for(int s = 0; s < 4; s++)
			map[36 + s] = (byte)s;
		o.block(map);
		o.writeInt(0);
		o.write(4);
		for(int t = 0; t < 4; t++)
		{
			o.write(0);
			o.write(1);
			o.write(t);
		}
		// Byte size of the four 6-byte tile records that follow.
		o.writeInt(4 * 6);
		for(int t = 0; t < 4; t++)
			o.write(new byte[] {(byte)t, -18, 0, (byte)TILE_HEIGHTS[t], 1, 0});
		// Index 0 stays 0, the transparent entry; two colours per tile follow it.
		int[] palette = new int[9];
		for(int t = 0; t < 4; t++)
		{
			palette[1 + 2 * t] = TILE_COLORS[t][0];
			palette[2 + 2 * t] = TILE_COLORS[t][1];
		}
		template(o, palette);
		for(int t = 0; t < 4; t++)
		{
			int h = TILE_HEIGHTS[t], top = 2 + 2 * t, side = 1 + 2 * t;
			// A tile 36 wide and 18 + h tall: points in the top diamond take the top colour; from
			// row 9 every column down to row 9 + h is side, and below that the diamond moved down
			// by h gives the lower point. Tile 1 with h = 42 is 60 pixels tall.
			packet(o, 36, 18 + h, (x, y) -> diamond(x, y) ? top : y >= 9 && (y <= 9 + h || diamond(x, y - h)) ? side : 0);
		}
		return o.bytes();
	}

	static boolean diamond(int x, int y)
	{
		// A diamond 36 wide and 18 tall centred on (17.5, 8.5). (17, 0) gives 0.5/18 + 8.5/9 ≈
		// 0.97 and is inside; (0, 8) gives 17.5/18 + 0.5/9 ≈ 1.03 and is outside, so column 0
		// stays empty.
		return Math.abs(x - 17.5) / 18 + Math.abs(y - 8.5) / 9 <= 1;
	}

	// ── s1.dat to s4.dat: two levels each ──
	static final String LAYOUT =
		  "1111111111"
		+ "1000000001"
		+ "1000200001"
		+ "1000000001"
		+ "1000000001"
		+ "1030000001"
		+ "1000110001"
		+ "1000000001"
		+ "1000000001"
		+ "1111111111";
	// The item event of each level slot: 251 - event + 2 is the item number
	static final int[] ITEM_EVENTS = {250, 248, 251, 249, 247, 246, 245, 250};

	/**
	 * Each stage file holds a zero int and two levels, each a map block, a unit block, a six-byte
	 * block, a zero int and its scripts. slot counts levels across stages: stage 3, level 1 is
	 * slot 5.
	 */
	static byte[] stage(int stage) throws IOException
	{
		Out o = new Out();
		o.writeInt(0);
		for(int level = 0; level < 2; level++)
		{
			int slot = (stage - 1) * 2 + level;
			byte[] grid = new byte[100];
			// LAYOUT digits '0' to '3' become tile bytes 0 to 3, row by row.
			for(int i = 0; i < 100; i++)
				grid[i] = (byte)(LAYOUT.charAt(i) - '0');
			Out map = new Out();
			map.write(10);
			map.write(10);
			map.write(grid);
			o.block(map.bytes());
			// Type and two position bytes per unit; the prop's type runs from 20 in stage 1 to 23
			// in stage 4.
			int[][] units = {{PLAYER, 2, 2}, {GUARD, 8, 3}, {TARGET, 7, 2}, {PERSON, 1, 3}, {ITEM, 2, 4},
				{PROP + stage - 1, 8, 1}};
			Out u = new Out();
			for(int[] unit : units)
				u.write(new byte[] {(byte)unit[0], (byte)unit[1], (byte)unit[2], 4});
			o.block(u.bytes());
			o.block(new byte[] {1, 2, 8, 3, 8, 8});
			o.writeInt(0);
			// Level scripts take ids 24 to 26, after the 24 global ones.
			o.block(scripts(24, levelScripts(slot)));
		}
		return o.bytes();
	}

	// ── Scripts: opcode 0 and an id start each script ──
	static int[][] globalScripts()
	{
		// Unused ids stay empty, and scripts() writes those as only the 0 and the id, which keeps
		// the ids consecutive.
		int[][] s = new int[24][];
		for(int i = 0; i < s.length; i++)
			s[i] = new int[0];
		// 0: once at level start, no unit
		s[0] = new int[] {13, 0, 0, 14, 0, 0, 14, 1, 3, 14, 8, 0, 14, 36, 0, 14, 37, 0, 14, 43, 0,
			14, SIGHT, 4, 14, SUSPICION, 0, 14, NOTE_SHOWN, 0, 14, OFFERED, 0, 31, 253, 2, 0, 24};
		// 1: fire bare-handed: take down the target or a guard in front
		s[1] = new int[] {28, TARGET, 9, 48, 255, 3, 255, 15, 43, 1, 39, 38, 255, 22, 43, 255,
			9, 39, 38, 35, 31, 254, 10, 10,
			28, GUARD, 9, 48, 255, 3, 255, 15, 36, 1, 10, 47, 254, 1};
		// 2: '*' whistles
		s[2] = new int[] {31, 1, 47, 254, 2};
		// 3: fire with the weapon uses one shot, then acts as 1
		s[3] = new int[] {16, 12, 1, 2, 254, 1, 47, 254, 3};
		// 4: the person helps: an item
		s[4] = new int[] {14, 8, 0, 31, 2, 31, 249, 47, 254, 4};
		// 5: the player each tick: a person in front offers the action overlay, the marked tile
		// shows a note and uses up item 5, no health fails the mission
		s[5] = new int[] {28, PERSON, 9, 22, OFFERED, 0, 9, 14, 8, 2, 14, OFFERED, 1, 10, 24, 14, OFFERED, 0, 10,
			21, MARKED_LAYER, 9, 22, NOTE_SHOWN, 0, 9, 14, NOTE_SHOWN, 1, 31, 18, 31, 244, 10, 10,
			26, 1, 1, 9, 31, 255, 10, 32};
		// 6: a guard each tick: seeing the player raises the alert; at red alert he hurts the player
		// in front of him
		s[6] = new int[] {67, 254, 0, SIGHT, 9, 22, 0, 0, 9, 14, 0, 1, 31, 253, 10,
			15, SUSPICION, 1, 25, SUSPICION, 12, 9, 22, 0, 1, 9, 14, 0, 2, 31, 253, 10, 10, 10,
			22, 0, 2, 9, 35, 254, 0, 9, 16, 1, 1, 33, 8, 10, 10, 32};
		// 9: the person calls the guard
		s[9] = new int[] {14, 8, 0, 31, 3, 26, 0, 1, 9, 14, 0, 1, 31, 253, 10, 47, 254, 9};
		// 10: soft-right closes the action overlay
		s[10] = new int[] {14, 8, 0, 47, 254, 10};
		// 11: up and down choose the action 2 to 5
		s[11] = new int[] {15, 8, 1, 25, 8, 5, 9, 14, 8, 2, 10, 47, 254, 11};
		// 12: '0' steps back
		s[12] = new int[] {58, 254, 5, 1, 47, 254, 12};
		// Script 15 holds only opcode 47 with 254 and its own id, the ending that most scripts
		// here share.
		s[15] = new int[] {47, 254, 15};
		// 23: the whistle draws the guards' attention
		s[23] = new int[] {15, SUSPICION, 5, 47, 254, 23};
		return s;
	}

	static int[][] levelScripts(int slot)
	{
		// Only slot 0 gets the cutscene and the help-page call; every other slot's init script has
		// neither.
		int[] cutscene = slot == 0 ? new int[] {31, 252, 43, 7, 2, 6, 4, 33, 10, 41, 0, 31, 252} : new int[0];
		int[] help = slot == 0 ? new int[] {31, 129} : new int[0];
		// The last operand of each opcode 2 matches a script id: 5 and 6 are the per-tick player
		// and guard scripts, 25 and 26 this level's second and third.
		int[] init = concat(new int[] {33, 10}, cutscene, new int[] {13, 0, 1, 31, 0}, help,
			new int[] {2, 0, 5, 2, 1, 6, 2, 1, 25, 2, 4, 26});
		// Three scripts, ids 24 to 26. ITEM_EVENTS gives the item per slot as 251 - event + 2:
		// slot 0's 250 is item 3 and slot 6's 245 is item 8.
		return new int[][] {init, {1, 0, 0, 32}, {11, 254, 0, 9, 31, ITEM_EVENTS[slot], 48, 254, 3, 254, 10, 32}};
	}

	/**
	 * Joins arrays in order: one pass sums the lengths, the second copies each part at the running
	 * offset.
	 */
	static int[] concat(int[]... parts)
	{
		int n = 0;
		for(int[] p : parts)
			n += p.length;
		int[] all = new int[n];
		n = 0;
		for(int[] p : parts)
		{
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	// The scripts get the ids first, first + 1, ...: the global ones 0-23, each level's from 24
	static byte[] scripts(int first, int[][] scripts)
	{
		// Writes each script as the byte 0, its id first + i, then its values, so first must
		// follow the ids of any earlier scripts.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for(int i = 0; i < scripts.length; i++)
		{
			b.write(0);
			b.write(first + i);
			int[] s = scripts[i];
			// Walks opcode by opcode, skipping each one's operands, and throws if the last operand
			// k + count lies past the end or an opcode is 0, the start marker; operand values are
			// not checked, so 0 may be an operand. For {31, 1, 47, 254, 2}, 31 has one operand, k
			// moves to 2, 47 needs indices 3 and 4, and k ends at 5.
			for(int k = 0; k < s.length; k += 1 + OPERANDS[s[k]])
				if(k + OPERANDS[s[k]] >= s.length || s[k] == 0)
					throw new IllegalStateException("script " + (first + i) + " is cut at " + k);
			// Values go out as their low byte, so 254 and 255 fit and anything above 255 wraps.
			for(int v : s)
				b.write(v);
		}
		return b.toByteArray();
	}

	// ── Pictures ──
	static BufferedImage box(int w, int h, int rgb)
	{
		// Opaque: the alpha byte is forced to 0xff whatever rgb holds.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				img.setRGB(x, y, 0xff000000 | rgb);
		return img;
	}

	/**
	 * ARGB 0 is fully transparent; the rectangle must lie inside the image or setRGB throws.
	 */
	static void clear(BufferedImage img, int x0, int y0, int w, int h)
	{
		for(int y = y0; y < y0 + h; y++)
			for(int x = x0; x < x0 + w; x++)
				img.setRGB(x, y, 0);
	}

	/**
	 * Encodes with ImageIO, whose chunk layout is its own; pictures that need a fixed byte layout
	 * come from palettePng.
	 */
	static byte[] png(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * An 8-bit palette PNG, colour 0 transparent, whose IDAT is one stored deflate block with
	 * filter 0 on every row, so the game can mirror and recolour it in place.
	 */
	static byte[] palettePng(int w, int h, int[] palette, Pixels p) throws IOException
	{
		Out o = new Out();
		o.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		Out ihdr = new Out();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		// Bit depth 8, colour type 3 (indexed), then zero compression, filter and interlace
		// methods.
		ihdr.write(new byte[] {8, 3, 0, 0, 0});
		chunk(o, "IHDR", ihdr.bytes());
		Out plte = new Out();
		for(int c : palette)
		{
			// write keeps the low byte, so these shifts give red, green and blue in turn.
			plte.write(c >> 16);
			plte.write(c >> 8);
			plte.write(c);
		}
		chunk(o, "PLTE", plte.bytes());
		// One tRNS entry makes index 0 transparent; indices without an entry stay opaque.
		chunk(o, "tRNS", new byte[] {0});
		chunk(o, "IDAT", zlibStored(w, h, p));
		chunk(o, "IEND", new byte[0]);
		return o.bytes();
	}

	/**
	 * Wraps w x h palette indices as zlib data with one stored deflate block. Each row is a 0
	 * filter byte then w index bytes, row y starting at y * (w + 1); a 12x28 figure gives 13 * 28
	 * = 364 raw bytes.
	 */
	static byte[] zlibStored(int w, int h, Pixels p)
	{
		byte[] raw = new byte[(w + 1) * h];
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				raw[y * (w + 1) + 1 + x] = (byte)p.at(x, y);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// 0x78 0x01 is a zlib header whose 16-bit value divides by 31, as zlib requires.
		b.write(0x78);
		b.write(0x01);
		// Block header 1: final block, stored type.
		b.write(1);
		// LEN little-endian, then its ones' complement NLEN; for 364 bytes LEN is 0x6c, 0x01. A
		// stored block holds at most 65535 bytes, so (w + 1) * h must stay within that.
		b.write(raw.length);
		b.write(raw.length >> 8);
		b.write(~raw.length);
		b.write(~raw.length >> 8);
		b.write(raw, 0, raw.length);
		Adler32 adler = new Adler32();
		adler.update(raw);
		long a = adler.getValue();
		// The Adler-32 of the raw bytes, big-endian, ends the stream.
		for(int s = 24; s >= 0; s -= 8)
			b.write((int)(a >> s));
		return b.toByteArray();
	}

	/**
	 * A PNG chunk: data length, type, data, then a CRC-32 over type and data but not the length.
	 */
	static void chunk(Out o, String type, byte[] data) throws IOException
	{
		o.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int)crc.getValue());
	}

	// A MIDI file of one silent bar
	static byte[] midi()
	{
		// Format 0, one track, 96 ticks per quarter note; the track's delta 0x83 0x00 is the
		// variable-length number 3 * 128 = 384 ticks, four quarter notes, before the end-of-track
		// event FF 2F 00.
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte)0x83, 0, (byte)0xff, 0x2f, 0};
	}

	static void write(String name, byte[] data) throws IOException
	{
		// The leading '/' is stripped so the file lands inside out; an existing file is
		// overwritten, and try-with-resources closes the stream even when write fails.
		try(FileOutputStream f = new FileOutputStream(new File(out, name.substring(1))))
		{
			f.write(data);
		}
	}

	/**
	 * Here out is FilterOutputStream's field holding the ByteArrayOutputStream passed to super,
	 * not DataGen.out; bytes() casts it back to read the buffer.
	 */
	static class Out extends DataOutputStream
	{
		Out()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream)out).toByteArray();
		}

		// An int length, then the bytes
		void block(byte[] data) throws IOException
		{
			writeInt(data.length);
			write(data);
		}
	}
}
