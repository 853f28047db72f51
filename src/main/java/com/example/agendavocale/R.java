package com.example.agendavocale;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int anticipo_labels = 2130903040;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int background = 2131099678;
        public static int primary = 2131100371;
        public static int primary_dark = 2131100372;
        public static int text = 2131100393;
    }

    public static final class drawable {
        private drawable() {}

        public static int border_gray = 2131230841;
        public static int border_red = 2131230842;
        public static int btn_analizza_background = 2131230843;
        public static int btn_appunt_background = 2131230844;
        public static int btn_appunt_black = 2131230845;
        public static int btn_appunt_custom = 2131230846;
        public static int btn_data_background = 2131230851;
        public static int btn_instructions_black = 2131230852;
        public static int btn_ora_background = 2131230853;
        public static int btn_prom_background = 2131230854;
        public static int btn_prom_custom = 2131230855;
        public static int btn_prom_yellow = 2131230856;
        public static int btn_soft_panel = 2131230861;
        public static int dialog_calendar_bg = 2131230867;
        public static int dialog_calendar_title_bg = 2131230868;
        public static int ic_bell = 2131230870;
        public static int ic_vibration = 2131230888;
        public static int record_indicator = 2131230962;
    }

    public static final class id {
        private id() {}

        public static int btnAddEntry = 2131296354;
        public static int btnAppuntamento = 2131296355;
        public static int btnCalendario = 2131296356;
        public static int btnConfermaScadenza = 2131296357;
        public static int btnCopyAll = 2131296358;
        public static int btnData = 2131296359;
        public static int btnDelete = 2131296360;
        public static int btnDeleteEntry = 2131296361;
        public static int btnEditEntry = 2131296362;
        public static int btnEstrai = 2131296363;
        public static int btnIstruzioni = 2131296364;
        public static int btnOra = 2131296365;
        public static int btnPromemoria = 2131296366;
        public static int btnQuickNotes = 2131296367;
        public static int btnScadenze = 2131296368;
        public static int btnSetup = 2131296369;
        public static int btnSnoozeAlarm = 2131296370;
        public static int btnStopAlarm = 2131296371;
        public static int btnUnlock = 2131296372;
        public static int calendarText = 2131296375;
        public static int calendarTitle = 2131296376;
        public static int etTesto = 2131296456;
        public static int inputSearch = 2131296502;
        public static int inputSetupConfirm = 2131296503;
        public static int inputSetupPin = 2131296504;
        public static int inputUnlockPin = 2131296505;
        public static int layoutSetup = 2131296515;
        public static int layoutUnlock = 2131296516;
        public static int layoutVault = 2131296517;
        public static int letterBar = 2131296521;
        public static int notifyEventSwitch = 2131296605;
        public static int rvAppuntamenti = 2131296655;
        public static int rvPromemoria = 2131296656;
        public static int rvVault = 2131296657;
        public static int scadenzaInput = 2131296661;
        public static int scadenzaMessage = 2131296662;
        public static int switchRicorrenza = 2131296721;
        public static int switchSuono = 2131296722;
        public static int switchVibrazione = 2131296723;
        public static int textDay = 2131296740;
        public static int textHour = 2131296742;
        public static int textNumber = 2131296743;
        public static int textPrealert = 2131296744;
        public static int textReminder = 2131296745;
        public static int tvAlarmMessage = 2131296775;
        public static int tvAlarmTitle = 2131296776;
        public static int tvAppuntamentiCount = 2131296777;
        public static int tvDate = 2131296778;
        public static int tvPromemoriaCount = 2131296779;
        public static int tvTime = 2131296780;
        public static int tvUltimo = 2131296781;
        public static int vaultNotes = 2131296787;
        public static int vaultTitle = 2131296788;
        public static int voiceEventSwitch = 2131296798;
    }

    public static final class layout {
        private layout() {}

        public static int activity_alarm = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_scadenza_popup = 2131492894;
        public static int activity_vault = 2131492895;
        public static int dialog_alert_settings = 2131492912;
        public static int dialog_calendar = 2131492913;
        public static int item_reminder = 2131492916;
        public static int item_vault_entry = 2131492917;
    }

    public static final class string {
        private string() {}

        public static int action_apri_lista = 2131689499;
        public static int action_ok_fatto = 2131689500;
        public static int action_ok_ho_capito = 2131689501;
        public static int anticipo_none = 2131689503;
        public static int anticipo_settato = 2131689504;
        public static int app_name = 2131689505;
        public static int dialog_alert_message = 2131689524;
        public static int dialog_alert_title = 2131689525;
        public static int imposta_anticipo = 2131689533;
        public static int lista_promemoria_title = 2131689535;
        public static int manual_text_hint = 2131689552;
        public static int no_reminders = 2131689637;
        public static int notify_event = 2131689638;
        public static int parse_text_button = 2131689639;
        public static int permission_audio = 2131689645;
        public static int permission_notifications = 2131689646;
        public static int placeholder_time = 2131689647;
        public static int prealert_120 = 2131689648;
        public static int prealert_30 = 2131689649;
        public static int prealert_60 = 2131689650;
        public static int promemoria_salvati = 2131689651;
        public static int promemoria_vocali = 2131689652;
        public static int record_button = 2131689653;
        public static int registra = 2131689654;
        public static int riascolta = 2131689655;
        public static int salva_promemoria = 2131689656;
        public static int scegli_data = 2131689657;
        public static int scegli_orario = 2131689658;
        public static int seleziona_data = 2131689663;
        public static int seleziona_orario = 2131689664;
        public static int settings_alerts = 2131689665;
        public static int stop_button = 2131689669;
        public static int test_notifica = 2131689670;
        public static int ultimo_avviso_title = 2131689671;
        public static int voice_event = 2131689672;
        public static int voice_parse_button = 2131689673;
    }

    public static final class style {
        private style() {}

        public static int Theme_AgendaVocale = 2131755531;
    }
}
