-- Seed data of the web service stand-in: users, membership, query providers and queries with their
-- dynamic layouts, and a few names, destinations, recapiti, documents and appointments.

INSERT INTO STUB_USERS (USER_NAME, PASSWORD) VALUES ('mario', 'mario123');
INSERT INTO STUB_USERS (USER_NAME, PASSWORD) VALUES ('anna', 'anna123');
INSERT INTO STUB_IMAGES (NAME, DATA) VALUES ('logo.png', X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000001049444154789C6360A8CCC68E869604002B523901FA318B620000000049454E44AE426082');

INSERT INTO SYSTEM_CFG (DB_ACTIVATION_CODE) VALUES ('ABCDEFGHIJ');
INSERT INTO SYSTEM_MEMBERSHIP (USERNAME, GROUPNAME) VALUES ('mario', 'vendite');
INSERT INTO SYSTEM_MEMBERSHIP (USERNAME, GROUPNAME) VALUES ('mario', 'tecnici');
INSERT INTO SYSTEM_MEMBERSHIP (USERNAME, GROUPNAME) VALUES ('anna', 'admin');

INSERT INTO SYSTEM_APP_QRYPROVIDER (ID, PARENT_ID, IDX, DESCRIZIONE, USERS, GROUPS) VALUES (1, 0, 1, 'Anagrafiche', NULL, NULL);
INSERT INTO SYSTEM_APP_QRYPROVIDER (ID, PARENT_ID, IDX, DESCRIZIONE, USERS, GROUPS) VALUES (2, 0, 2, 'Amministrazione', NULL, '''admin''');
INSERT INTO SYSTEM_APP_QRYPROVIDER (ID, PARENT_ID, IDX, DESCRIZIONE, USERS, GROUPS) VALUES (3, 1, 1, 'Vendite', NULL, '''vendite''');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY, ANDROID_DET_LY, ANDROID_PAR_LY, ANDROID_SHARE_JS_LIST, ANDROID_SHARE_JS_DETAIL)
VALUES (1, 0, 1, 'Clienti',
'SELECT N.ID_NOME, N.CODICE, N.RAGSOC, N.CITTA, N.TELEFONO, N.EMAIL, N.FIDO, N.SYS_CHANGED_TS FROM NOMI N
WHERE N.TIPO = ''C'' AND (:KEY_RICERCA IS NULL OR N.RAGSOC CONTAINING :KEY_RICERCA) AND (:CITTA IS NULL OR N.CITTA = :CITTA)
ORDER BY N.RAGSOC',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="8dp">
  <TextView android:tag="fld_RAGSOC" android:textStyle="bold" android:textSize="16sp" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_CITTA" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="txt_FIDO" dataset:js_text="''Fido: '' + FIDO" dataset:js_visible="FIDO != null" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="8dp">
  <ImageView android:tag="img_LOGO" dataset:ws_image="''logo.png''" android:layout_width="48dp" android:layout_height="48dp"/>
  <TextView android:tag="fld_RAGSOC" android:textStyle="bold" android:textSize="18sp" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_CITTA" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_TELEFONO" dataset:intent_action="android.intent.action.DIAL" dataset:intent_data="''tel:'' + TELEFONO" dataset:intent_enabled="TELEFONO != null" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_EMAIL" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <CustomQueryFragment android:text="Destinazioni" dataset:custom_query_id="3" android:layout_width="match_parent" android:layout_height="300dp"/>
</LinearLayout>',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content">
  <TextView android:text="Citta" android:layout_width="wrap_content" android:layout_height="wrap_content"/>
  <EditText android:tag="par_CITTA" android:singleLine="true" android:inputType="text" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>',
'return RAGSOC + '' - '' + CITTA;',
'return RAGSOC + ''\n'' + TELEFONO;');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY, ANDROID_PAR_LY)
VALUES (2, 1, 1, 'Appuntamenti',
'SELECT A.ID, A.DATA, A.ORA, A.OGGETTO, A.COD_OPERATORE FROM APPUNTAMENTI A
WHERE (:COD_OPERATORE IS NULL OR A.COD_OPERATORE = :COD_OPERATORE) AND (:PERIODO IS NULL OR :PERIODO = ''0'' OR A.DATA >= CURRENT_DATE)
ORDER BY A.DATA',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="8dp">
  <TextView android:tag="fld_OGGETTO" android:textStyle="bold" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_DATA" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content">
  <Spinner android:tag="par_COD_OPERATORE" dataset:spinner_sql="SELECT CODICE, USER_NAME FROM OPERATORI ORDER BY CODICE" dataset:lookup_sql="SELECT CODICE, USER_NAME FROM OPERATORI WHERE CODICE = :CODICE" dataset:spinner_key_field="CODICE" dataset:spinner_display_field="USER_NAME" android:layout_width="match_parent" android:layout_height="wrap_content"/>
  <Spinner android:tag="par_PERIODO" dataset:spinner_js="[[''0'', ''Tutti''], [''1'', ''Da oggi'']]" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_HEAD_LY, ANDROID_LIST_LY)
VALUES (3, 3, 1, 'Destinazioni',
'SELECT D.ID, D.DESCRIZIONE, D.CITTA FROM DESTINAZIONI D WHERE D.COD_NOME = :CODICE ORDER BY D.ID',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content" android:background="#E0F2F1">
  <TextView android:tag="fld_RAGSOC" android:textStyle="bold" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="horizontal" android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="4dp">
  <TextView android:tag="fld_DESCRIZIONE" android:layout_weight="1" android:layout_width="0dp" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_CITTA" android:layout_width="wrap_content" android:layout_height="wrap_content"/>
</LinearLayout>');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY)
VALUES (4, 0, 2, 'Cartelle',
'SELECT P.ID, P.DESCRIZIONE, (SELECT COUNT(*) FROM SYSTEM_APP_QRYPROVIDER C WHERE C.PARENT_ID = P.ID) AS FIGLI
FROM SYSTEM_APP_QRYPROVIDER P WHERE P.PARENT_ID = COALESCE(CAST(:ID AS INTEGER), 0) ORDER BY P.IDX',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" dataset:recursion_field="ID" dataset:recursion_enabled="FIGLI &gt; 0" android:orientation="vertical" android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="8dp">
  <TextView android:tag="fld_DESCRIZIONE" android:layout_width="match_parent" android:layout_height="wrap_content"/>
</LinearLayout>');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY)
VALUES (5, 2, 1, 'Riepilogo nomi',
'SELECT TIPO, COUNT(*) AS N FROM NOMI GROUP BY TIPO',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="horizontal" android:layout_width="match_parent" android:layout_height="wrap_content">
  <TextView android:tag="fld_TIPO" android:layout_width="wrap_content" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_N" android:layout_width="wrap_content" android:layout_height="wrap_content"/>
</LinearLayout>');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY)
VALUES (6, 0, 3, 'Documenti',
'SELECT D.ID, D.NUMERO, N.RAGSOC FROM DOCUMENTI D LEFT JOIN NOMI N ON (N.CODICE = D.COD_NOME_D) ORDER BY D.NUMERO',
'<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:orientation="horizontal" android:layout_width="match_parent" android:layout_height="wrap_content">
  <TextView android:tag="fld_NUMERO" android:layout_width="60dp" android:layout_height="wrap_content"/>
  <TextView android:tag="fld_RAGSOC" android:layout_width="wrap_content" android:layout_height="wrap_content"/>
</LinearLayout>');

INSERT INTO SYSTEM_APP_QRY (ID, PROVIDER_ID, IDX, DESCRIZIONE, SQL_TEXT, ANDROID_LIST_LY, USERS)
VALUES (7, 0, 4, 'Agenda di Anna',
'SELECT A.ID, A.OGGETTO FROM APPUNTAMENTI A WHERE A.COD_OPERATORE = ''OP2''',
'<TextView xmlns:android="http://schemas.android.com/apk/res/android" xmlns:dataset="http://schemas.dataset.info/apollo" android:tag="fld_OGGETTO" android:layout_width="match_parent" android:layout_height="wrap_content"/>',
'''anna''');

INSERT INTO OPERATORI (CODICE, USER_NAME) VALUES ('OP1', 'mario');
INSERT INTO OPERATORI (CODICE, USER_NAME) VALUES ('OP2', 'anna');

INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, INDIRIZZO, CAP, CITTA, PROVINCIA, COD_NAZIONE, TELEFONO, TELEFONO2, EMAIL, URL, FIDO)
VALUES (1, 'C001', 'C', 'Rossi Impianti Srl', 'Via Roma 1', '20121', 'Milano', 'MI', 'IT', '02/1234567', '+39 333 111 2222', 'info@rossi.example', 'www.rossi.example', 15000.50);
INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, INDIRIZZO, CAP, CITTA, PROVINCIA, COD_NAZIONE, TELEFONO, EMAIL, FIDO)
VALUES (2, 'C002', 'C', 'Bianchi Costruzioni SpA', 'Corso Francia 10', '10138', 'Torino', 'TO', 'IT', '011-7654321', 'info@bianchi.example', NULL);
INSERT INTO NOMI (ID_NOME, CODICE, TIPO, RAGSOC, INDIRIZZO, CAP, CITTA, PROVINCIA, COD_NAZIONE, TELEFONO)
VALUES (3, 'F001', 'F', 'Verdi Forniture', 'Via Emilia 5', '40121', 'Bologna', 'BO', 'IT', '051 998877');

INSERT INTO DESTINAZIONI (ID, COD_NOME, DESCRIZIONE, INDIRIZZO, CAP, CITTA, PROVINCIA, NAZIONE)
VALUES (1, 'C001', 'Magazzino Rossi', 'Viale Lombardia 3', '20900', 'Monza', 'MB', 'IT');
INSERT INTO DESTINAZIONI (ID, COD_NOME, DESCRIZIONE, INDIRIZZO, CAP, CITTA, PROVINCIA, NAZIONE)
VALUES (2, 'C001', 'Cantiere Lodi', 'Via Milano 8', '26900', 'Lodi', 'LO', 'IT');
INSERT INTO DESTINAZIONI (ID, COD_NOME, DESCRIZIONE, INDIRIZZO, CAP, CITTA, PROVINCIA, NAZIONE)
VALUES (3, 'C002', 'Sede operativa Bianchi', 'Via Po 2', '10124', 'Torino', 'TO', 'IT');

INSERT INTO RECAPITI (ID, COD_NOME, DESCRIZIONE, TELEFONO, CELLULARE, EMAIL)
VALUES (1, 'C001', 'Mario Rossi', '02 555 0101', '+39 347 123 4567', 'mario.rossi@rossi.example');
INSERT INTO RECAPITI (ID, COD_NOME, DESCRIZIONE, TELEFONO, CELLULARE, EMAIL)
VALUES (2, 'C002', 'Laura Bianchi', NULL, '348-7654321', 'laura@bianchi.example');

EXECUTE BLOCK AS
DECLARE I INTEGER = 1;
BEGIN
  WHILE (I <= 120) DO
  BEGIN
    INSERT INTO DOCUMENTI (ID, NUMERO, COD_NOME_D, IDDESTINAZIONE, ANNOTAZIONI)
    VALUES (:I, 1000 + :I, IIF(MOD(:I, 2) = 0, 'C002', 'C001'), IIF(:I = 1, 1, NULL), 'Chiamata numero ' || :I);
    I = I + 1;
  END
END;

INSERT INTO APPUNTAMENTI (ID, COD_OPERATORE, ID_CHIAMATA, DATA, ORA, OGGETTO, NOTE)
VALUES (1, 'OP1', 1, CURRENT_DATE + 1, '10:30:00', 'Sopralluogo', 'Portare il preventivo');
INSERT INTO APPUNTAMENTI (ID, COD_OPERATORE, ID_CHIAMATA, DATA, ORA, OGGETTO, NOTE)
VALUES (2, 'OP1', NULL, CURRENT_DATE + 2, NULL, 'Riunione commerciale', NULL);
INSERT INTO APPUNTAMENTI (ID, COD_OPERATORE, ID_CHIAMATA, DATA, ORA, OGGETTO, NOTE)
VALUES (3, 'OP2', NULL, CURRENT_DATE + 1, '15:00:00', 'Revisione contratti', NULL);
