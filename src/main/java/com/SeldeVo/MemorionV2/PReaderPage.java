/*
 * Shows a web page or a loaded HTML file in a WebView so the user can read foreign-language text,
 * select words and turn them into cards, look them up in Wikipedia or send them to the translation
 * page. Multi-step commands are driven by the pair mComCode/mComStage: a button or menu sets them,
 * and onDismiss, which is the dismiss listener of every dialog opened here, runs the matching
 * branch and moves the stage forward. Visited URLs are kept most-recent-first in mUrlHistory,
 * capped at 20, mirrored into mBaseUrlHistory and persisted through Settings. LoadTask downloads
 * history entry 0 in the background and hands the HTML to the WebView. onCreate depends on
 * _ItemListPage's static database and top node, and on a "nodeFullName" extra in the starting
 * intent.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reader activity that is also its own click, long-click, touch and dialog-dismiss listener, so
 * every dialog it opens reports back to onDismiss in this same object.
 */
public class PReaderPage extends MemoActivity
    implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, DialogInterface.OnDismissListener  {
  /**
   * mNodeFullName is the slash-separated path of the card node taken from the intent; mNodeName is
   * the last name read from the resolved node.
   */
  private String mNodeFullName, mNodeName;
  private TextView mTitleView;
  private String mUrl, mText;
  /**
   * mComCode selects the branch in onDismiss (43 language, 134 help, 274 more menu, 305 history);
   * mComStage selects the step inside that branch and is advanced before each follow-up dialog
   * opens.
   */
  private int mComCode, mComStage;
  private LinearLayout mComGroup, mPage;
  private Button mNodeButton;
  private ImageButton mLanguageButton, mMoreMenuButton, mAddMmfButton;
  private CardNode mNode;
  private CardTopNode mTopNode;
  private CardDatabase mDatabase;
  private EditText mEditText;
  private ViewGroup mTitlebar;
  private WebView mWebView;
  private String mLanguage1, mLanguage2;
  /**
   * True when the reading text is in mLanguage1, the language of card field 1. It decides which
   * card field a selection goes into, the translation direction, and the order of the flags on the
   * language button.
   */
  private boolean mFirstFieldIsTextLanguage = true;
  private Card mCard;
  private DialogInterface.OnDismissListener mOnDismissListener;
  private ProgressBar mProgressBar;
  private String[] mUrlHistory = {}, mBaseUrlHistory = {};
  /**
   * While true, touches and option items show help text instead of doing their normal action.
   */
  private boolean mEnableContextHelp = false;
  private final String TAG = "ReaderPage";
  /**
   * Request codes for startActivityForResult, told apart again in onActivityResult.
   */
  private final int AR_EDIT_CARD = 1, AR_GOOGLE_TRANSLATE = 2, AR_SAVE = 3, AR_LOAD = 4;
  private Handler mHandler = new Handler();
  /**
   * MORE_TEXTS holds the more-menu labels after Tools.enrichText has processed them; these are the
   * strings shown in the selection dialog.
   */
  private CharSequence[] MORE_TEXTS = null, mMoreMenu = null;
  /**
   * Positions in the more_items_reader resource array. comMoreMenu maps a chosen entry back to its
   * array index and compares it with these values, so the order here must match the resource
   * array.
   */
  private final int
      MT_HISTORY = 0, MT_WEB_BROWSER = 1, MT_OPEN_FILE = 2, MT_PASTE_TEXT = 3,
      MT_SAVE_TEXT = 4, MT_SETTINGS = 5, MT_HELP = 6;
  /**
   * Steps of the more-menu command: STAGE_0 opens the menu, STAGE_1 handles the choice after the
   * dialog is dismissed.
   */
  private final int STAGE_0 = 0, STAGE_1 = 1;
  /**
   * Stage values shared by the commands. The language command uses STAGE_CHANGE_MAPPING,
   * STAGE_EDIT_MAPPING and STAGE_THEME_SELECTED.
   */
  final int
      STAGE_CHANGE_MAPPING = 0, STAGE_EDIT_MAPPING = 1, STAGE_THEME_SELECTED = 2,
      STAGE_MAPPING_SELECTED = 3, STAGE_ASK_TO_SAVE = 4, STAGE_SAVE_ANSWERED = 5,
      STAGE_SAVE_AS = 6, STAGE_CHANGE_THEME = 7;
  final String TEXT =
      "<div class=\"column-wide pano_xxl\" id=\"js-column-dynamic-ref\">" +
      "<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-2\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/politik/deutschland/jamaika-debakel-der-traum-von-einem-parlament-a-1180052.html\" title=\"Minderheitsregierung: Ein Traum von einem Parlament\"><span class=\"headline-intro\">Minderheitsregierung</span> <span class=\"headline\">Ein Traum von einem Parlament</span></a></h2><p class=\"article-intro\">\n" +
      "\t\t\tBevor sich die Grabplatte der Großen Koalition wieder über das Land legt und darunter alternativlos weiter gemerkelt wird bis in alle Ewigkeit, hier schnell noch eine irre Phantasie. <span class=\"author\">Ein Kommentar von Stefan Kuzmany</span> <a href=\"/politik/deutschland/jamaika-debakel-der-traum-von-einem-parlament-a-1180052.html\" title=\"Minderheitsregierung: Ein Traum von einem Parlament\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"/video/bundestag-nach-dem-jamaika-aus-video-1815830.html\" title=\"Wie die sieben Zwerge\">Video</a> | <a href=\"http://www.spiegel.de/forum/politik/minderheitsregierung-ein-traum-von-einem-parlament-thread-681619-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-3\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/kultur/tv/maybrit-illner-talk-spd-kann-sich-nicht-wie-ein-trotziges-kind-verhalten-a-1180055.html\" title=\"&quot;Maybrit Illner&quot; zum Jamaika-Aus: &quot;Die SPD kann sich nicht wie ein trotziges Kind verhalten&quot;\"><span class=\"headline-intro\">\"Maybrit Illner\" zum Jamaika-Aus</span> <span class=\"headline\">\"Die SPD kann sich nicht wie ein trotziges Kind verhalten\"</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/kultur/tv/maybrit-illner-talk-spd-kann-sich-nicht-wie-ein-trotziges-kind-verhalten-a-1180055.html\" title=\"&quot;Maybrit Illner&quot; zum Jamaika-Aus: &quot;Die SPD kann sich nicht wie ein trotziges Kind verhalten&quot;\"><img src=\"http://cdn2.spiegel.de/images/image-1218035-230_poster_16x9-kiuf-1218035.jpg\" width=\"230\" height=\"129\" title=\"&quot;Maybrit Illner&quot; zum Jamaika-Aus: &quot;Die SPD kann sich nicht wie ein trotziges Kind verhalten&quot;\" alt=\"&quot;Maybrit Illner&quot; zum Jamaika-Aus: &quot;Die SPD kann sich nicht wie ein trotziges Kind verhalten&quot;\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tDie SPD lehnt eine Große Koalition kategorisch ab? Bei \"Maybrit Illner\" klang das etwas anders: Laut Vorstandsmitglied Heiko Maas erwägt die Partei, von ihrem Nein abzurücken. <span class=\"author\">Von Arno Frank</span> <a href=\"/kultur/tv/maybrit-illner-talk-spd-kann-sich-nicht-wie-ein-trotziges-kind-verhalten-a-1180055.html\" title=\"&quot;Maybrit Illner&quot; zum Jamaika-Aus: &quot;Die SPD kann sich nicht wie ein trotziges Kind verhalten&quot;\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"/video/martin-schulz-bei-steinmeier-alle-warten-auf-die-spd-video-1816515.html\" title=\"Letzte Ausfahrt GroKo?\">Video</a> | <a href=\"http://www.spiegel.de/forum/kultur/maybrit-illner-zum-jamaika-aus-die-spd-kann-sich-nicht-wie-ein-trotziges-kind-verhalten-thread-681549-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/video/video-1816485.html\" title=\" Erklärvideo:   Wie lange darf Merkel noch regieren? \"><span class=\"asset-headline-intro\">Erklärvideo:</span> <span class=\"asset-headline\">Wie lange darf Merkel noch regieren?</span></a></li>\n" +
      "\t\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/politik/deutschland/martin-schulz-bei-frank-walter-steinmeier-alle-warten-auf-die-spd-a-1180034.html\" title=\" Gescheitertes Jamaika-Bündnis:   Alle warten auf die SPD \"><span class=\"asset-headline-intro\">Gescheitertes Jamaika-Bündnis:</span> <span class=\"asset-headline\">Alle warten auf die SPD</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-4\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/politik/deutschland/horst-seehofer-im-csu-fuehrungsstreit-vorerst-gerettet-a-1180056.html\" title=\"CSU-Führungsstreit: Entscheidung? Verschoben\"><span class=\"headline-intro\">CSU-Führungsstreit</span> <span class=\"headline\">Entscheidung? Verschoben</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/politik/deutschland/horst-seehofer-im-csu-fuehrungsstreit-vorerst-gerettet-a-1180056.html\" title=\"CSU-Führungsstreit: Entscheidung? Verschoben\"><img src=\"http://cdn4.spiegel.de/images/image-1218033-230_poster_16x9-jvbl-1218033.jpg\" width=\"230\" height=\"129\" title=\"CSU-Führungsstreit: Entscheidung? Verschoben\" alt=\"CSU-Führungsstreit: Entscheidung? Verschoben\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tHorst Seehofer soll einen Teil seiner Macht abgeben - das erwarten viele in der CSU. Doch stattdessen wird erst einmal eine Kommission der Altvorderen den Parteichef bei seiner Zukunftsfindung beraten. <span class=\"author\">Von Jan Friedmann, München</span> <a href=\"/politik/deutschland/horst-seehofer-im-csu-fuehrungsstreit-vorerst-gerettet-a-1180056.html\" title=\"CSU-Führungsstreit: Entscheidung? Verschoben\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/politik/seehofer-im-csu-fuehrungsstreit-vorerst-gerettet-thread-681542-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/politik/deutschland/horst-seehofer-laesst-zukunft-in-csu-offen-a-1180048.html\" title=\" Gerüchte um Seehofers Rücktritt:   Nichts ist klar \"><span class=\"asset-headline-intro\">Gerüchte um Seehofers Rücktritt:</span> <span class=\"asset-headline\">Nichts ist klar</span></a></li>\n" +
      "\t\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/wirtschaft/soziales/jamaika-abbruch-top-oekonomen-sprechen-sich-gegen-neuwahlen-aus-a-1179904.html\" title=\" Jamaika-Abbruch:   Top-Ökonomen sprechen sich gegen Neuwahlen aus \"><span class=\"asset-headline-intro\">Jamaika-Abbruch:</span> <span class=\"asset-headline\">Top-Ökonomen sprechen sich gegen Neuwahlen aus</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-5\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/politik/deutschland/news-spd-jamaika-grosse-koalition-horst-seehofer-angela-merkel-a-1180062.html\" title=\"Die Lage am Freitag: Nicht ideal, aber beruhigend\"><span class=\"headline-intro\">Die Lage am Freitag</span> <span class=\"headline\">Nicht ideal, aber beruhigend</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/politik/deutschland/news-spd-jamaika-grosse-koalition-horst-seehofer-angela-merkel-a-1180062.html\" title=\"Die Lage am Freitag: Nicht ideal, aber beruhigend\"><img src=\"http://cdn1.spiegel.de/images/image-1218040-230_poster_16x9-lqqp-1218040.jpg\" width=\"230\" height=\"129\" title=\"Die Lage am Freitag: Nicht ideal, aber beruhigend\" alt=\"Die Lage am Freitag: Nicht ideal, aber beruhigend\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tDeutschland hat die Aussicht auf eine Regierung - und Angela Merkel kann sich freuen: Sie könnte bekommen, was sie eigentlich die ganze Zeit gewollt hatte. Die Lage am Morgen. <i>Von Christiane Hoffmann</i>\n" +
      " <a href=\"/politik/deutschland/news-spd-jamaika-grosse-koalition-horst-seehofer-angela-merkel-a-1180062.html\" title=\"Die Lage am Freitag: Nicht ideal, aber beruhigend\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/politik/die-lage-am-freitag-liebe-leserin-lieber-leser-thread-681591-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-6\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/politik/ausland/irland-regierung-droht-das-aus-neue-belastung-fuer-brexit-gespraeche-droht-a-1180066.html\" title=\"Mitten in Brexit-Verhandlungen: Irischer Regierung droht das Aus\"><span class=\"headline-intro\">Mitten in Brexit-Verhandlungen</span> <span class=\"headline\">Irischer Regierung droht das Aus</span></a></h2><p class=\"article-intro\">\n" +
      "\t\t\tDer künftige Grenz-Status zwischen Nordirland und Irland ist eine der Streitfragen beim Brexit. Nun könnte die Regierung in Dublin zerbrechen - drei Wochen vor einem wichtigen EU-Gipfel. <a href=\"/politik/ausland/irland-regierung-droht-das-aus-neue-belastung-fuer-brexit-gespraeche-droht-a-1180066.html\" title=\"Mitten in Brexit-Verhandlungen: Irischer Regierung droht das Aus\" class=\"more-link\">mehr...</a> </p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/politik/ausland/leeds-britische-staedte-koennen-nicht-mehr-eu-kulturhauptstadt-werden-a-1180053.html\" title=\" Empörung in Großbritannien:   Britische Städte können nicht mehr EU-Kulturhauptstadt werden \"><span class=\"asset-headline-intro\">Empörung in Großbritannien:</span> <span class=\"asset-headline\">Britische Städte können nicht mehr EU-Kulturhauptstadt werden</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-7\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/wirtschaft/unternehmen/bremen-luerssen-werft-bekommt-auftrag-aus-australien-ueber-12-kriegsschiffe-a-1180063.html\" title=\"Patrouillenboote: Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft\"><span class=\"headline-intro\">Patrouillenboote</span> <span class=\"headline\">Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/wirtschaft/unternehmen/bremen-luerssen-werft-bekommt-auftrag-aus-australien-ueber-12-kriegsschiffe-a-1180063.html\" title=\"Patrouillenboote: Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft\"><img src=\"http://cdn2.spiegel.de/images/image-1165205-230_poster_16x9-ttvx-1165205.jpg\" width=\"230\" height=\"129\" title=\"Patrouillenboote: Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft\" alt=\"Patrouillenboote: Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tDie Bremer Lürssen-Werft bekommt den Zuschlag für einen großen Rüstungsauftrag: Australiens Marine ordert zwölf neue Patrouillenboote. Gebaut werden die Schiffe allerdings nicht in Deutschland. <a href=\"/wirtschaft/unternehmen/bremen-luerssen-werft-bekommt-auftrag-aus-australien-ueber-12-kriegsschiffe-a-1180063.html\" title=\"Patrouillenboote: Australien vergibt Milliardenauftrag an Bremer Lürssen-Werft\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/wirtschaft/patrouillenboote-australien-vergibt-milliardenauftrag-bremer-luerssen-werft-thread-681605-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-8\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title article-icon-big\">\n" +
      "\t<a href=\"/politik/deutschland/nachrichten-am-morgen-die-news-in-echtzeit-a-1178357.html\" title=\"+++ Der Morgen live +++: Rettungssanitäter erfüllen Sterbender letzten Wunsch\"><span class=\"headline-intro\">+++ Der Morgen live +++</span> <span class=\"headline\">Rettungssanitäter erfüllen Sterbender letzten Wunsch</span></a><div class=\"button live-marker\"><span class=\"pulse\"></span><b>Live</b></div>\n" +
      "\t</h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/politik/deutschland/nachrichten-am-morgen-die-news-in-echtzeit-a-1178357.html\" title=\"+++ Der Morgen live +++: Rettungssanitäter erfüllen Sterbender letzten Wunsch\"><img src=\"http://cdn2.spiegel.de/images/image-1218049-230_poster_16x9-aojs-1218049.jpg\" width=\"230\" height=\"129\" title=\"+++ Der Morgen live +++: Rettungssanitäter erfüllen Sterbender letzten Wunsch\" alt=\"+++ Der Morgen live +++: Rettungssanitäter erfüllen Sterbender letzten Wunsch\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tIn Australien haben Sanitäter einer im Sterben liegenden Frau den letzten Herzenswunsch erfüllt. Sie machten mit ihr einen Abstecher zum Strand, damit sie noch einmal das Meer sehen konnte. Die Live-News. <span class=\"author\">Mit Michael Kröger</span> <a href=\"/politik/deutschland/nachrichten-am-morgen-die-news-in-echtzeit-a-1178357.html\" title=\"+++ Der Morgen live +++: Rettungssanitäter erfüllen Sterbender letzten Wunsch\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/politik/%2B%2B%2B-der-morgen-live-%2B%2B%2B-ex-sicherheitsberater-flynn-offenbar-zu-aussage-bereit-thread-681598-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-9\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/wirtschaft/soziales/ber-wird-der-flughafen-2020-eroeffnen-mal-schauen-a-1180032.html\" title=\"Hauptstadtflughafen BER: &quot;Ein Abriss wird nicht nötig sein&quot;\"><span class=\"headline-intro\">Hauptstadtflughafen BER</span> <span class=\"headline\">\"Ein Abriss wird nicht nötig sein\"</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/wirtschaft/soziales/ber-wird-der-flughafen-2020-eroeffnen-mal-schauen-a-1180032.html\" title=\"Hauptstadtflughafen BER: &quot;Ein Abriss wird nicht nötig sein&quot;\"><img src=\"http://cdn1.spiegel.de/images/image-1217934-230_poster_16x9-dkgl-1217934.jpg\" width=\"230\" height=\"129\" title=\"Hauptstadtflughafen BER: &quot;Ein Abriss wird nicht nötig sein&quot;\" alt=\"Hauptstadtflughafen BER: &quot;Ein Abriss wird nicht nötig sein&quot;\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tEin TÜV-Bericht nährt erneut Zweifel, dass der Hauptstadtflughafen vor 2020 den Betrieb aufnehmen kann. Dabei ist die Technik nicht einmal das größte Problem, mit dem Flughafenchef Lütke Daldrup zu kämpfen hat.  <span class=\"author\">Von Michael Kröger</span> <a href=\"/wirtschaft/soziales/ber-wird-der-flughafen-2020-eroeffnen-mal-schauen-a-1180032.html\" title=\"Hauptstadtflughafen BER: &quot;Ein Abriss wird nicht nötig sein&quot;\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"/video/ber-flughafen-berlin-brandenburg-in-zahlen-video-1816393.html\" title=\"Ein Fail in Zahlen\">Video</a> | <a href=\"http://www.spiegel.de/forum/wirtschaft/hauptstadtflughafen-ber-ein-abriss-wird-nicht-noetig-sein-thread-681500-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-10\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/panorama/gesellschaft/moelln-wie-die-stadt-den-toten-durch-rassistische-angriffe-vor-25-jahren-gedenkt-a-1179952.html\" title=\"Gedenken an den Anschlag in Mölln: Mahnmal der Schande\"><span class=\"headline-intro\">Gedenken an den Anschlag in Mölln</span> <span class=\"headline\">Mahnmal der Schande</span></a></h2><div class=\"article-image-box box-position 520_poster_16x9 asset-align-center\">\n" +
      "\t\t<div class=\"image-buttons-panel clearfix\">\n" +
      "\t\t\t\t\t<a href=\"/panorama/gesellschaft/moelln-wie-die-stadt-den-toten-durch-rassistische-angriffe-vor-25-jahren-gedenkt-a-1179952.html\" title=\"Gedenken an den Anschlag in Mölln: Mahnmal der Schande\"><img src=\"http://cdn1.spiegel.de/images/image-1208980-520_poster_16x9-vmrw-1208980.jpg\" width=\"520\" height=\"293\" title=\"Gedenken an den Anschlag in Mölln: Mahnmal der Schande\" alt=\"Gedenken an den Anschlag in Mölln: Mahnmal der Schande\"></a><span class=\"image-buttons\">\n" +
      "\t\t\t\t\t\t<a href=\"/fotostrecke/gedenktag-der-brandanschlag-von-moelln-fotostrecke-155569.html\" title=\"Gedenktag: Der Brandanschlag von Mölln\"><span class=\"button btn-photo-text-large\" title=\"Fotos\">Fotos</span></a></span>\n" +
      "\t\t\t\t</div>\n" +
      "\t\t\t</div><p class=\"article-intro\">\n" +
      "\t\t\tVor 25 Jahren starben bei einem Brandanschlag in Mölln eine Frau und zwei Kinder. Die Tat zeigt, dass Rassismus in Deutschland eine Geschichte hat - die sich auf erschreckende Weise wiederholt. <span class=\"author\">Von Jean-Pierre Ziegler, Mölln</span> <a href=\"/panorama/gesellschaft/moelln-wie-die-stadt-den-toten-durch-rassistische-angriffe-vor-25-jahren-gedenkt-a-1179952.html\" title=\"Gedenken an den Anschlag in Mölln: Mahnmal der Schande\" class=\"more-link\">mehr...</a> </p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/fotostrecke/gedenktag-der-brandanschlag-von-moelln-fotostrecke-155569.html\" title=\" Fotostrecke:   Der&nbsp;Brandanschlag von Mölln \"><span class=\"asset-headline-intro\">Fotostrecke:</span> <span class=\"asset-headline\">Der&nbsp;Brandanschlag von Mölln</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-11\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/wirtschaft/unternehmen/aldi-nord-vertagter-machtkampf-in-der-aldi-dynastie-a-1180050.html\" title=\"Vertagter Machtkampf bei Aldi Nord: Beim Wort genommen\"><span class=\"headline-intro\">Vertagter Machtkampf bei Aldi Nord</span> <span class=\"headline\">Beim Wort genommen</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/wirtschaft/unternehmen/aldi-nord-vertagter-machtkampf-in-der-aldi-dynastie-a-1180050.html\" title=\"Vertagter Machtkampf bei Aldi Nord: Beim Wort genommen\"><img src=\"http://cdn4.spiegel.de/images/image-1217983-230_poster_16x9-yigm-1217983.jpg\" width=\"230\" height=\"129\" title=\"Vertagter Machtkampf bei Aldi Nord: Beim Wort genommen\" alt=\"Vertagter Machtkampf bei Aldi Nord: Beim Wort genommen\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tVor einem Gericht in Schleswig streiten sich die zwei Familienzweige der verschwiegenen Einzelhandels-Dynastie Aldi Nord um Einfluss und Geld. Die Beteiligten des öffentlichen Duells nehmen es sehr genau. <span class=\"author\">Aus Schleswig berichtet Alexander Preker</span> <a href=\"/wirtschaft/unternehmen/aldi-nord-vertagter-machtkampf-in-der-aldi-dynastie-a-1180050.html\" title=\"Vertagter Machtkampf bei Aldi Nord: Beim Wort genommen\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/wirtschaft/vertagter-machtkampf-bei-aldi-nord-beim-wort-genommen-thread-681514-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/wirtschaft/unternehmen/aldi-streit-oberverwaltungsgericht-vertagt-entscheidung-a-1180043.html\" title=\" Zwist um Satzungsänderung:   Gericht vertagt sich im Aldi-Familienstreit \"><span class=\"asset-headline-intro\">Zwist um Satzungsänderung:</span> <span class=\"asset-headline\">Gericht vertagt sich im Aldi-Familienstreit</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-12\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title article-icon-big\">\n" +
      "\t<a href=\"/spiegel/kolumbiens-praesident-juan-manuel-santos-ueber-den-drogenkrieg-a-1179802.html\" title=\"Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;: &quot;57 Ermordete. Das ist der Preis, den wir zahlen&quot;\" class=\"article-icon spiegelplus js-lp-article-link\" data-lp-article-id=\"1179802\" data-lp-position=\"12\"><span class=\"headline-intro\">Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;</span> <span class=\"headline\">\"57 Ermordete. Das ist der Preis, den wir zahlen\"</span><span class=\"laterpay-tooltip-area\"></span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/spiegel/kolumbiens-praesident-juan-manuel-santos-ueber-den-drogenkrieg-a-1179802.html\" title=\"Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;: &quot;57 Ermordete. Das ist der Preis, den wir zahlen&quot;\" class=\"null js-lp-article-link\" data-lp-article-id=\"1179802\" data-lp-position=\"12\"><img src=\"http://cdn1.spiegel.de/images/image-1217210-230_poster_16x9-hife-1217210.jpg\" width=\"230\" height=\"129\" title=\"Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;: &quot;57 Ermordete. Das ist der Preis, den wir zahlen&quot;\" alt=\"Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;: &quot;57 Ermordete. Das ist der Preis, den wir zahlen&quot;\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tKolumbiens Präsident Juan Manuel Santos wollte den Drogenkrieg beenden, doch die Gewalt wächst und der Kokainanbau boomt. Hier erklärt er, warum er trotzdem an den Erfolg seiner ungewöhnlichen Methoden glaubt. <span class=\"author\">Ein SPIEGEL-Gespräch von Jens Glüsing</span> <a href=\"/spiegel/kolumbiens-praesident-juan-manuel-santos-ueber-den-drogenkrieg-a-1179802.html\" title=\"Kolumbiens Präsident Santos über&nbsp;den Kokainboom &nbsp;: &quot;57 Ermordete. Das ist der Preis, den wir zahlen&quot;\" class=\"more-link js-lp-article-link\" data-lp-article-id=\"1179802\" data-lp-position=\"12\">mehr...</a></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-13\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/politik/ausland/leeds-britische-staedte-koennen-nicht-mehr-eu-kulturhauptstadt-werden-a-1180053.html\" title=\"Empörung in Großbritannien: Britische Städte können nicht mehr EU-Kulturhauptstadt werden\"><span class=\"headline-intro\">Empörung in Großbritannien</span> <span class=\"headline\">Britische Städte können nicht mehr EU-Kulturhauptstadt werden</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/politik/ausland/leeds-britische-staedte-koennen-nicht-mehr-eu-kulturhauptstadt-werden-a-1180053.html\" title=\"Empörung in Großbritannien: Britische Städte können nicht mehr EU-Kulturhauptstadt werden\"><img src=\"http://cdn2.spiegel.de/images/image-1218031-230_poster_16x9-rdsi-1218031.jpg\" width=\"230\" height=\"129\" title=\"Empörung in Großbritannien: Britische Städte können nicht mehr EU-Kulturhauptstadt werden\" alt=\"Empörung in Großbritannien: Britische Städte können nicht mehr EU-Kulturhauptstadt werden\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\t\"Perfide Absichten\", \"bösartiges Gehabe\": Die Empörung in Großbritannien über eine Entscheidung der EU-Kommission ist groß. Sie hatte mitgeteilt, britische Städte könnten sich nicht mehr um den Titel&nbsp;Kulturhauptstadt bewerben. <a href=\"/politik/ausland/leeds-britische-staedte-koennen-nicht-mehr-eu-kulturhauptstadt-werden-a-1180053.html\" title=\"Empörung in Großbritannien: Britische Städte können nicht mehr EU-Kulturhauptstadt werden\" class=\"more-link\">mehr...</a> </p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-14\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/panorama/leute/uma-thurman-ueber-harvey-weinstein-eine-kugel-waere-zu-gut-fuer-dich-a-1180060.html\" title=\"Uma Thurman über Harvey Weinstein: &quot;Eine Kugel wäre zu gut für dich&quot;\"><span class=\"headline-intro\">Uma Thurman über Harvey Weinstein</span> <span class=\"headline\">\"Eine Kugel wäre zu gut für dich\"</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/panorama/leute/uma-thurman-ueber-harvey-weinstein-eine-kugel-waere-zu-gut-fuer-dich-a-1180060.html\" title=\"Uma Thurman über Harvey Weinstein: &quot;Eine Kugel wäre zu gut für dich&quot;\"><img src=\"http://cdn3.spiegel.de/images/image-1143482-230_poster_16x9-cvjs-1143482.jpg\" width=\"230\" height=\"129\" title=\"Uma Thurman über Harvey Weinstein: &quot;Eine Kugel wäre zu gut für dich&quot;\" alt=\"Uma Thurman über Harvey Weinstein: &quot;Eine Kugel wäre zu gut für dich&quot;\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tVor Kurzem hatte Schauspielerin Uma Thurman noch gesagt, sie sei zu wütend, um sich zum Fall Harvey Weinstein zu äußern. Nun sprach sie doch darüber - und ihre Wut ist ganz offensichtlich nicht verflogen. <a href=\"/panorama/leute/uma-thurman-ueber-harvey-weinstein-eine-kugel-waere-zu-gut-fuer-dich-a-1180060.html\" title=\"Uma Thurman über Harvey Weinstein: &quot;Eine Kugel wäre zu gut für dich&quot;\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/panorama/uma-thurman-ueber-harvey-weinstein-eine-kugel-waere-zu-gut-fuer-dich-thread-681563-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/fotostrecke/uma-thurman-ueber-harvey-weinstein-meetoo-wut-fotostrecke-155585.html\" title=\" Uma Thurman:   &quot;Harvey und all die verfluchten Mittäter&quot; \"><span class=\"asset-headline-intro\">Uma Thurman:</span> <span class=\"asset-headline\">\"Harvey und all die verfluchten Mittäter\"</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-15\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/auto/aktuell/toyota-collection-sammlung-japanischer-auto-klassiker-a-1179923.html\" title=\"Toyota-Sammlung: Betriebssporthall of Fame\"><span class=\"headline-intro\">Toyota-Sammlung</span> <span class=\"headline\">Betriebssporthall of Fame </span></a></h2><div class=\"article-image-box box-position 520_poster_16x9 asset-align-center\">\n" +
      "\t\t<div class=\"image-buttons-panel clearfix\">\n" +
      "\t\t\t\t\t<a href=\"/auto/aktuell/toyota-collection-sammlung-japanischer-auto-klassiker-a-1179923.html\" title=\"Toyota-Sammlung: Betriebssporthall of Fame\"><img src=\"http://cdn3.spiegel.de/images/image-1217656-520_poster_16x9-pbfi-1217656.jpg\" width=\"520\" height=\"293\" title=\"Toyota-Sammlung: Betriebssporthall of Fame\" alt=\"Toyota-Sammlung: Betriebssporthall of Fame\"></a><span class=\"image-buttons\">\n" +
      "\t\t\t\t\t\t<a href=\"/fotostrecke/toyota-collection-sammlung-japanischer-auto-klassiker-fotostrecke-155573.html\" title=\"Toyota Collection: Glänzendes Erbe\"><span class=\"button btn-photo-text-large\" title=\"Fotos\">Fotos</span></a></span>\n" +
      "\t\t\t\t</div>\n" +
      "\t\t\t</div><p class=\"article-intro\">\n" +
      "\t\t\tTercel, Sera, Corona, Starlet - wem diese Namen etwas sagen, der muss ein Fan der Marke Toyota sein. Und für die gibt es jetzt einen neuen Fixpunkt in Deutschland: Die soeben eröffnete Toyota Collection in Köln. <span class=\"author\">Von Jürgen Pander</span> <a href=\"/auto/aktuell/toyota-collection-sammlung-japanischer-auto-klassiker-a-1179923.html\" title=\"Toyota-Sammlung: Betriebssporthall of Fame\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/auto/toyota-sammlung-betriebssporthall-of-fame-thread-681577-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/fotostrecke/toyota-collection-sammlung-japanischer-auto-klassiker-fotostrecke-155573.html\" title=\" Fotostrecke:   Toyota Collection \"><span class=\"asset-headline-intro\">Fotostrecke:</span> <span class=\"asset-headline\">Toyota Collection</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-16\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/panorama/cafe-letheatre-in-stuttgart-streit-um-jogginghosen-verbot-a-1180002.html\" title=\"Café in Stuttgart: &quot;Ich will keine Jogginghosen-Träger diskriminieren&quot;\"><span class=\"headline-intro\">Café in Stuttgart</span> <span class=\"headline\">\"Ich will keine Jogginghosen-Träger diskriminieren\"</span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"/panorama/cafe-letheatre-in-stuttgart-streit-um-jogginghosen-verbot-a-1180002.html\" title=\"Café in Stuttgart: &quot;Ich will keine Jogginghosen-Träger diskriminieren&quot;\"><img src=\"http://cdn2.spiegel.de/images/image-1217525-230_poster_16x9-wtjc-1217525.jpg\" width=\"230\" height=\"129\" title=\"Café in Stuttgart: &quot;Ich will keine Jogginghosen-Träger diskriminieren&quot;\" alt=\"Café in Stuttgart: &quot;Ich will keine Jogginghosen-Träger diskriminieren&quot;\"></a></div><p class=\"article-intro\">\n" +
      "\t\t\tMit einem vermeintlichen Jogginghosen-Verbot macht ein Café in Stuttgart Furore. Was ist da los? Der Besitzer erklärt sich im Interview. <span class=\"author\">Von Silke Fokken</span> <a href=\"/panorama/cafe-letheatre-in-stuttgart-streit-um-jogginghosen-verbot-a-1180002.html\" title=\"Café in Stuttgart: &quot;Ich will keine Jogginghosen-Träger diskriminieren&quot;\" class=\"more-link\">mehr...</a> </p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-17\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title article-icon-big\">\n" +
      "\t<a href=\"http://www.bento.de/trip//staedte-in-asien-schaffst-du-dieses-geografie-quiz-1866054/#refsponi\" target=\"_blank\" title=\"Geografie-Quiz: Wissen Sie, wo diese asiatischen Städte liegen?\" class=\"article-icon bento\"><span class=\"headline-intro\">Geografie-Quiz</span> <span class=\"headline\">Wissen Sie, wo diese asiatischen Städte liegen?</span><span class=\"laterpay-tooltip-area\"></span></a></h2><div class=\"article-image-box box-position 230_poster_16x9 asset-align-left\">\n" +
      "\t\t<a href=\"http://www.bento.de/trip//staedte-in-asien-schaffst-du-dieses-geografie-quiz-1866054/#refsponi\" target=\"_blank\" title=\"Geografie-Quiz: Wissen Sie, wo diese asiatischen Städte liegen?\"><img src=\"http://cdn1.spiegel.de/images/image-1217998-230_poster_16x9-jvvt-1217998.jpg\" width=\"230\" height=\"129\" title=\"Geografie-Quiz: Wissen Sie, wo diese asiatischen Städte liegen?\" alt=\"Geografie-Quiz: Wissen Sie, wo diese asiatischen Städte liegen?\"></a><div class=\"asset-credit\">Pixabay / Montage: bento</div>\n" +
      "\t\t</div><p class=\"article-intro\">\n" +
      "\t\t\tTraumstände in Thailand, knallbunte Clubs in Japan, exotische Tempel in Indien - Asien ist ein Sehnsuchtskontinent für viele Urlauber. Aber finden Sie Bangkok, Jakarta und Shanghai auf der Karte? <a href=\"http://www.bento.de/trip//staedte-in-asien-schaffst-du-dieses-geografie-quiz-1866054/#refsponi\" target=\"_blank\" title=\"Geografie-Quiz: Wissen Sie, wo diese asiatischen Städte liegen?\" class=\"more-link\">mehr...</a> </p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t</div>\n" +
      "\t<div class=\"teaser\" data-sponlytics-id=\"true\" id=\"sponlytics-teaser-hp-18\">\n" +
      "\t\t\t<div class=\"clearfix\">\n" +
      "\t\t\t\t<h2 class=\"article-title\">\n" +
      "\t<a href=\"/reise/fernweh/kuba-gibara-ist-das-neue-touristenziel-a-1179338.html\" title=\"Gibara auf Kuba: Touristen, bitte kommen! Oder lieber nicht?\"><span class=\"headline-intro\">Gibara auf Kuba</span> <span class=\"headline\">Touristen, bitte kommen! Oder lieber nicht?</span></a></h2><div class=\"article-image-box box-position 520_poster_16x9 asset-align-center\">\n" +
      "\t\t<div class=\"image-buttons-panel clearfix\">\n" +
      "\t\t\t\t\t<a href=\"/reise/fernweh/kuba-gibara-ist-das-neue-touristenziel-a-1179338.html\" title=\"Gibara auf Kuba: Touristen, bitte kommen! Oder lieber nicht?\"><img src=\"http://cdn1.spiegel.de/images/image-1216248-520_poster_16x9-nnqb-1216248.jpg\" width=\"520\" height=\"293\" title=\"Gibara auf Kuba: Touristen, bitte kommen! Oder lieber nicht?\" alt=\"Gibara auf Kuba: Touristen, bitte kommen! Oder lieber nicht?\"></a><span class=\"image-buttons\">\n" +
      "\t\t\t\t\t\t<a href=\"/fotostrecke/kuba-gibara-soll-der-neue-tourismus-hotspot-werden-fotostrecke-155455.html\" title=\"Kubas Osten: Gibara hübscht auf\"><span class=\"button btn-photo-text-large\" title=\"Fotos\">Fotos</span></a></span>\n" +
      "\t\t\t\t</div>\n" +
      "\t\t\t</div><p class=\"article-intro\">\n" +
      "\t\t\tLange war Gibara ein Geheimtipp: Nun will die kubanische Regierung die Kleinstadt zum Touristenmagnet machen. Die Bewohner blicken dem zu erwartenden Geldsegen mit gemischten Gefühlen entgegen. <span class=\"author\">Von Martin Cyris</span> <a href=\"/reise/fernweh/kuba-gibara-ist-das-neue-touristenziel-a-1179338.html\" title=\"Gibara auf Kuba: Touristen, bitte kommen! Oder lieber nicht?\" class=\"more-link\">mehr...</a> <span class=\"spInteractionMarks video-forum-bracket\">[&nbsp;<a href=\"http://www.spiegel.de/forum/reise/gibara-auf-kuba-touristen-bitte-kommen-oder-lieber-nicht-thread-681570-1.html\">Forum</a>&nbsp;]</span></p>\n" +
      "\t</div>\n" +
      "\t\t\t\t\n" +
      "\t\t\t<ul class=\"article-list\">\n" +
      "\t\t<li>\n" +
      "\t\t\t\t\t<a href=\"/fotostrecke/kuba-gibara-soll-der-neue-tourismus-hotspot-werden-fotostrecke-155455.html\" title=\" Fotostrecke:   Kubas Osten hübscht auf \"><span class=\"asset-headline-intro\">Fotostrecke:</span> <span class=\"asset-headline\">Kubas Osten hübscht auf</span></a></li>\n" +
      "\t\t\t</ul>\n" +
      "\t</div>\n" +
      "\t</div>";
  /**
   * Finished by onKeyDown or by a contextual menu click when set, and reset to null in
   * onActionModeFinished.
   */
  ActionMode mActionMode = null;

  /**
   * Builds the title bars and the WebView, works out the language pair, restores saved language
   * state, and then opens the newest history entry.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Tools.configOrientationChange(this);
    setContentView(R.layout.reader_page);
    mContext = this;
    mOnDismissListener = this;
    // The database and top node are read from static fields of _ItemListPage. If no top node is
    // set, the activity closes at once and returns before any code can use the missing node.
    mDatabase = _ItemListPage.sDatabase;
    mTopNode = _ItemListPage.sTopNode;
    if (mTopNode == null) {finish(); return;}
    mNodeFullName = getIntent().getStringExtra("nodeFullName");
    // Splitting with limit -1 keeps trailing empty parts, so a path such as "a/b/" becomes ["a",
    // "b", ""] and every segment is passed to getNode.
    mNode = mTopNode.getNode(mNodeFullName.split("/", -1));
    mNodeName = mNode.getName();

    Tools.isLargeScreenWidth(mActivity);
    // The width divider is set to 1 and the orientation is passed to the top node before any
    // layout code reads them.
    mTopNode.mWidthDivider = 1;
    mTopNode.setIsPortrait(Tools.sIsPortrait);
    mPage = (LinearLayout)findViewById(R.id.page);
    mPage.setBackgroundColor(Tools.sPageColors[0]);
    // A ViewStub can be inflated only once. Its inflate() returns the new view tree, which is kept
    // as mTitlebar, and the reader bar below uses a second stub.
    ViewStub stub = (ViewStub)findViewById(R.id.titlebar_stub);
    mTitlebar = (ViewGroup)stub.inflate();
    mTitlebar.setBackgroundColor(Tools.sBarColorBg);
    mTitleView = (TextView)mTitlebar.findViewById(R.id.title_view);
    mNodeButton = (Button)mTitlebar.findViewById(R.id.node_button);
    // The generic title text and node button are hidden because the reader bar with its address
    // field takes their place.
    mTitleView.setVisibility(View.GONE);
    mNodeButton.setVisibility(View.GONE);

    //Get reader specific bars
    mMoreMenuButton = (ImageButton)mTitlebar.findViewById(R.id.more_menu_button);
    mMoreMenuButton.setVisibility(View.VISIBLE);
    stub = (ViewStub)findViewById(R.id.titlebar_reader_stub);
    ViewGroup titlebarWeb = (ViewGroup)stub.inflate();
    mEditText = (EditText)titlebarWeb.findViewById(R.id.search_text);
    Tools.setEditTextBg(mEditText);
    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId==EditorInfo.IME_ACTION_DONE) {
          String url = mEditText.getText().toString();
          if (!url.startsWith("http")) url="http://" + url;
          showText(url, false);
          Tools.hideKeyboard(mActivity);
        }
        return true;
      }
    });
    // While the address field has focus, the language and more buttons are hidden to give it room,
    // and they come back when focus leaves. mLanguageButton is assigned a few lines later, before
    // any focus change can run this listener.
    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        int st = hasFocus ? View.GONE : View.VISIBLE;
        mLanguageButton.setVisibility(st);
        mMoreMenuButton.setVisibility(st);
      }
    });
    mLanguageButton = (ImageButton)titlebarWeb.findViewById(R.id.language_button);
    mAddMmfButton = (ImageButton)titlebarWeb.findViewById(R.id.add_mmf_button);
    mLanguageButton.setVisibility(View.VISIBLE);
    ImageButton helpButton = (ImageButton)mTitlebar.findViewById(R.id.help_button);
    helpButton.setVisibility(View.GONE);
    mProgressBar = (ProgressBar)mTitlebar.findViewById(R.id.progress_bar);
    mProgressBar.setVisibility(View.GONE);
    mComGroup = (LinearLayout)findViewById(R.id.com_layout);
    mWebView = (WebView)findViewById(R.id.card_view);
    // The touch listener lets context-help mode catch taps on the page. The transparent background
    // lets the page colour set on mPage show through.
    mWebView.setOnTouchListener(this);
    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    mWebView.setBackgroundColor(0x00000000);
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    // JavaScript must stay enabled: the selection lookup in onClick and
    // onContextualMenuItemClicked, and the HTML capture for saving, all run scripts through
    // evaluateJavascript.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportZoom(false);
    // Links clicked in the page are loaded in this same WebView and not handed to another app.
    // Each one is added to the history and shown in the address field, and returning true tells
    // the WebView the navigation was handled here. These loads go straight to the WebView, not
    // through LoadTask.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        appendToHistory(url);
        mEditText.setText(url);
        return true;
      }
      // Hides the progress bar that LoadTask.onPreExecute made visible.
      @Override public void onPageFinished(WebView view, String url){
        mProgressBar.setVisibility(View.GONE);
      }
    });
    mWebView.setWebChromeClient(new MyWebChromeClient());
    // Pinch zoom works through the built-in controls while their on-screen buttons stay hidden.
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);

    // Worked cases for the language pair: node ("", "") gives mLanguage1 = native language,
    // mLanguage2 = "", flag stays true. Node ("en", "en") clears mLanguage2. Node ("en", "de")
    // keeps both and sets the flag to false, so the text is taken to be in the second language.
    mLanguage1 = mNode.getLanguage1();
    mLanguage2 = mNode.getLanguage2();
    if (mLanguage1.equals("")) mLanguage1 = Settings.sNativeLanguage;
    if (mLanguage2.equals(mLanguage1)) mLanguage2 = "";
    else if (!mLanguage2.equals("")) mFirstFieldIsTextLanguage=false;
    // After a configuration change, the saved values replace the ones computed from the node. A
    // language chosen or switched at runtime therefore survives rotation.
    if (savedInstanceState != null) {
      mLanguage1 = savedInstanceState.getString("language1");
      mLanguage2 = savedInstanceState.getString("language2");
      mFirstFieldIsTextLanguage = savedInstanceState.getBoolean("firstFieldIsTextLanguage");
    }

    // The array returned by getTextArray is changed in place with the enriched labels. comMoreMenu
    // later matches against a fresh getStringArray copy of the same resource.
    MORE_TEXTS = getResources().getTextArray(R.array.more_items_reader);
    for (int i=0; i<MORE_TEXTS.length; i++) { //enrich
      MORE_TEXTS[i] = Tools.enrichText(mContext, MORE_TEXTS[i], false);
    }
    // getBaseUrls must run before showText. showText appends the URL to the history, which calls
    // getBaseUrls again, and LoadTask then reads index 0 of both arrays when it is constructed. An
    // empty entry 0 makes showText fall back to its built-in start page.
    mUrlHistory = Settings.getReaderHistory();
    getBaseUrls();
    showText(mUrlHistory[0], false);
    setLanguageButton();
    Tools.hideKeyboard(mActivity);
    // Focus goes to the WebView and not the address field, so the language and more buttons stay
    // visible.
    mWebView.requestFocus();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves the three language values that onCreate restores, so a runtime language choice is not
    // recomputed from the node.
    savedInstanceState.putString("language1", mLanguage1);
    savedInstanceState.putString("language2", mLanguage2);
    savedInstanceState.putBoolean("firstFieldIsTextLanguage", mFirstFieldIsTextLanguage);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The node database is written on every pause, so cards added from this page are stored even
    // if the activity is later killed.
    mTopNode.saveToNodeDatabase("Mapping.onPause");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches title-bar buttons. The selection buttons first fetch the selected text from the
   * page; the language and more buttons set a command and call onDismiss(null) to run its first
   * stage.
   */
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.add_card_button:
      case R.id.wikipedia_button:
      case R.id.translate_button: {
        // evaluateJavascript runs the script asynchronously and returns its result later on the UI
        // thread as a JSON-encoded string. The clicked view v is final so the callback can branch
        // on its id again.
        mWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
            new ValueCallback<String>() {
              @Override public void onReceiveValue(String value) {
                // Strips the JSON string quotes, so "\"Haus\"" becomes "Haus". Escape sequences
                // inside the text stay as they are; only the outer quotes are removed.
                value = value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length()-1) : value;
                switch (v.getId()) {
                  case R.id.add_card_button: {
                    // If the text language is field 1, the card gets the selection as its only
                    // field. Otherwise field 1 is empty and the selection goes into field 2.
                    // insertNewCard returns the new card index as a long, which is cast to int
                    // before the editor opens it as a new card.
                    String[] fields = {"", ""};
                    if (mFirstFieldIsTextLanguage) fields = new String[]{value};
                    else fields = new String[]{"", value};
                    int cardIdx = (int)mNode.insertNewCard(fields);
                    editCard(cardIdx, true);
                    break;
                  }
                  case R.id.wikipedia_button: {
                    // The short code of the text language is cut at its first hyphen, so a code
                    // like "pt-BR" becomes "pt". The check is > 0, so a hyphen at position 0
                    // leaves the code unchanged.
                    String sourceLang = Tools.getLangShort(mFirstFieldIsTextLanguage ? mLanguage1 : mLanguage2);
                    if (sourceLang.indexOf("-")>0) sourceLang = sourceLang.substring(0, sourceLang.indexOf("-"));
                    String urlWiki = "";
                    // URLEncoder.encode uses form encoding, so spaces in the selection become "+"
                    // and non-ASCII letters become percent-escaped UTF-8 bytes.
                    try {
                      urlWiki = "https://" + sourceLang + ".m.wikipedia.org/wiki/" +
                        URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                      Tools.handleException(mContext, mHandler, e);
                    }
                    mWebView.loadUrl(urlWiki);
                    break;
                  }
                  case R.id.translate_button: {
                    Tools.haptic(mTitleView, HapticFeedbackConstants.LONG_PRESS);
                    // Without a network connection only a notice is shown and no translation page
                    // is started.
                    if (!FileIo.hasNetworkConnection(mContext))
                      Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
                    else {
                      Tools.logLineNumber(TAG);
                      // The source language is the text language and the target is the other one,
                      // both picked by mFirstFieldIsTextLanguage. switchFieldsOnCard and the
                      // result handling under AR_GOOGLE_TRANSLATE use the same flag to put the
                      // source text into the right card field.
                      Intent newIntent = new Intent(mContext, _TranslatePage.class);
                      newIntent.putExtra("node", mNode.getFullName());
                      newIntent.putExtra("source", value);
                      newIntent.putExtra("sourceLang", mFirstFieldIsTextLanguage ? mLanguage1 : mLanguage2);
                      newIntent.putExtra("targetLang", mFirstFieldIsTextLanguage ? mLanguage2 : mLanguage1);
                      newIntent.putExtra("switchFieldsOnCard", mFirstFieldIsTextLanguage);
                      newIntent.putExtra("mode", 1);
                      startActivityForResult(newIntent, AR_GOOGLE_TRANSLATE);
                    }
                    break;
                  }
                }
              }});
        break;
      }
      case R.id.node_button: {
        String nodeName = mNode.getFullName();
        Alerts.shortToast(mContext, nodeName, Gravity.TOP);
        break;
      }
      case R.id.help_button: {
        setEnableContextHelp(true, true);
        break;
      }
      case R.id.title_image:  {
        onBackPressed();
        break;
      }
      case R.id.language_button: {
        // The language button starts command 43 at its first stage. Calling onDismiss(null) runs
        // that stage at once, and the null dialog makes onDismiss treat it as a positive answer.
        mComCode = 43; //language command
        mComStage = STAGE_CHANGE_MAPPING;
        onDismiss(null);
        break;
      }
      case R.id.more_menu_button: {
        // Starts the more-menu command at STAGE_0 through the same direct onDismiss(null) call.
        mComCode = 274; //more menu command
        mComStage = 0;
        onDismiss(null);
        break;
      }
      default: { }
    }
  }

  /**
   * Long presses: on the more button, a background thread fetches the current page with Jsoup; on
   * the help button, context help is turned on without showing the intro. Any other view shows an
   * "under construction" notice and returns false, so the long press is not consumed.
   */
  @Override
  public boolean onLongClick(View v) {
    switch (v.getId()) {
      case R.id.more_menu_button: {
        StringBuilder sb = new StringBuilder();
        // Jsoup.connect(...).get() blocks on network I/O, which Android does not allow on the main
        // thread, so it runs on a separate thread. The StringBuilder is filled from that thread.
        new Thread(new Runnable() {
          public void run() {
            try {
              Elements paragraphs;
              Document doc = Jsoup.connect(mUrlHistory[0]).get();
              String title = doc.title();
              Elements body = doc.select("#body-content");
              // Collects the text of paragraphs matching the CSS selector and separates them with
              // blank lines. The page title is inserted at position 0 afterwards, so it comes
              // before them.
              paragraphs = doc.select(".wrap .cols .col-1of2 p");
              body.select("h1").text();
              for (Element p : paragraphs) {
                sb.append(p.text()).append("\n\n");
              }
              sb.insert(0, title);
            } catch (IOException e) {
              Tools.handleException(mContext, mHandler, e);
            }
          }}).start();
        return true;
      }
      case R.id.help_button: {
        setEnableContextHelp(true, false);
        return true;
      }
      default: {
        Alerts.oneButton(this, R.string.info_under_construction);
      }
    }
    return false;
  }

  /**
   * Shows the help text for a tapped view while context help is on. Tapping the help button itself
   * turns help off. Each tap is then reported with the caption Alerts last stored.
   */
  private void showContextHelp(View view) {
    switch (view.getId()) {
      case R.id.help_button: {
        setEnableContextHelp(false, true);
        break;
      }
      case R.id.title_view: {
        ; //Id is TitleText, if no item is at view position
        break;
      }
      case R.id.title_image: {
        Alerts.showContextHelp(this, this, R.string.memorion_button_help);
        break;
      }
      case R.id.node_button: {
        Alerts.showContextHelp(this, this, R.string.node_config_node_button_help);
        break;
      }
      default: {
        Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
        break;
      }
    }
    gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
  }

  /**
   * Sets mComCode to 134 so that dismissing any help dialog goes to the help branch of onDismiss.
   * The title bar drops its background image while help is on and gets it back when help is turned
   * off. showText(null) changes nothing, because showText ignores null.
   */
  private void setEnableContextHelp(boolean enable, boolean show) {
    mComCode = 134; //help command
    mEnableContextHelp = enable;
    Alerts.sShowMore = false;
    mTitlebar.setBackgroundResource(enable ? 0 : R.drawable.ic_titlebar);
    Alerts.setEnableContextHelp(enable, show, this, mPage,
        (ImageButton)mTitlebar.findViewById(R.id.help_button), 0xFF000000);
    if (!enable) showText(null, false);
  }

  /**
   * Two-stage more menu. STAGE_0 builds and shows the menu. STAGE_1 runs when onDismiss is called
   * after that dialog closes, and acts on the chosen entry.
   */
  private void comMoreMenu() {
    switch (mComStage) {
      case STAGE_0: {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add(MORE_TEXTS[MT_HISTORY]);
        items.add(MORE_TEXTS[MT_WEB_BROWSER]);
        items.add(MORE_TEXTS[MT_OPEN_FILE]);
        items.add(MORE_TEXTS[MT_PASTE_TEXT]);
        items.add(MORE_TEXTS[MT_SAVE_TEXT]);
        items.add(MORE_TEXTS[MT_SETTINGS]);
        items.add(MORE_TEXTS[MT_HELP]);
        // The list is copied into an array because selectionDialog takes a CharSequence array.
        CharSequence[] textArray = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
          textArray[i] = items.get(i);
        // The stage is advanced before the dialog opens, because dismissing it calls onDismiss,
        // which calls this method again and must reach STAGE_1.
        mComStage = STAGE_1; //Result processed in STAGE_1
        // With coloured dialogs, the dialog is placed under the title bar with a pull-down
        // animation; otherwise only the more-menu animation id is set.
        if (Settings.sColorDlgs)
          Alerts.prepareDialogPosition(mTitlebar, 2, mEnableContextHelp,
              R.style.pull_down_animation);
        else Alerts.sAnimationId = R.style.more_menu_animation;
        Alerts.selectionDialog(mContext, mOnDismissListener, mEnableContextHelp ?
            getString(R.string.title_show_context_help_of) : "", textArray, false);
        // Rotates the more button into its open state. STAGE_1 rotates it back whether or not an
        // entry was chosen.
        Tools.rotateView(mMoreMenuButton, true, false);
        break;
      }
      case STAGE_1: {
        Tools.rotateView(mMoreMenuButton, false, false);
        if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
          // The dialog returns the shown, enriched label in sTextResult. It is matched back to a
          // raw resource string with endsWith on the trimmed result, and the matching index i
          // selects the MT_ action. The inner break stops at the first match.
          String[] items = getResources().getStringArray(R.array.more_items_reader);
          for (int i=0; i<items.length; i++) {
            try {
              if (items[i].endsWith(Alerts.sTextResult.trim())) {
                switch (i) {
                  case MT_HISTORY: { //Web History
                    CharSequence[] items2 = new CharSequence[mUrlHistory.length];
                    mComCode = 305; //history command
                    for (int j = 0; j<mUrlHistory.length; j++) {
                      try {
                        URL url = new URL(mUrlHistory[j]);
                        String item = url.getProtocol() + "://" + url.getHost();
                        if (!item.equals(mUrlHistory[j]))
                          item += "<br><small><small>" + mUrlHistory[j] + "</small></small>";
                        items2[j] = Html.fromHtml(item);
                      } catch (MalformedURLException e) {
                        items2[j] = "<Empty>";
                      }
                    }
                    Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_sel_item, items2);
                    break;
                  }
                  case MT_WEB_BROWSER: {
                    Alerts.oneButton(mContext, "Show input field to enter web address.\n\nTo be implemented.");
                    break;
                  }
                  case MT_OPEN_FILE: {
                    // Opens the file selector with request code AR_LOAD; the chosen file is read
                    // in onActivityResult.
                    Alerts.fileSelector(mActivity, R.string.title_select_text_file, Settings.mSdPath,
                        "", 0, false, false, AR_LOAD);
                    break;
                  }
                  case MT_PASTE_TEXT: {
                    Alerts.oneButton(mContext, "Paste the clipboard content.\n\nTo be implemented.");
                    break;
                  }
                  case MT_SAVE_TEXT: {
                    // mText is cleared, then filled asynchronously with the whole document HTML as
                    // a JSON-encoded string. The file selector opens at the same time, and its
                    // result in onActivityResult under AR_SAVE writes mText only if the script has
                    // delivered it by then.
                    mComCode = 79; //save command
                    mComStage = STAGE_0;
                    mText = null;
                    mWebView.evaluateJavascript(
                        "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                        new ValueCallback<String>() {
                          @Override public void onReceiveValue(String value) {
                            mText = value;
                          }});
                    Alerts.fileSelector(mActivity, R.string.title_select_file_name, Settings.mSdPath, "test.html",
                        36, true, false, AR_SAVE);
                    break;
                  }
                  case MT_SETTINGS: {
                    Alerts.oneButton(mContext, "Some configurations\n\nTo be implemented.");
                    break;
                  }
                  case MT_HELP: {
                    Alerts.oneButton(mContext, "To be implemented.");
                    break;
                  }
                }
                break;
              }
            } catch (Exception e)
            { Tools.handleException(mContext, mHandler, e, "item: " + items[i], false);
            }}
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the contextual bar is shown, a key press only ends the action mode. Otherwise Back
    // steps back in the WebView when it can, and otherwise finishes the activity.
    if (mComGroup.getVisibility()==View.VISIBLE) {  //Handle context bar
      if (mActionMode!=null) mActionMode.finish();
    } else {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        mWebView.goBack();
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_BACK) finish();
    }
    // Other keys, and Back with no page history, still go on to the default activity handling.
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Tools.onTouch classifies the gesture, where 0 means a plain click. While context help is on,
   * every touch is consumed so the view does not act on it; otherwise returning false lets the
   * WebView handle it normally.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    int touchResult = Tools.onTouch(mContext, view, event);
    if (mEnableContextHelp) {
      if (touchResult==0) showContextHelp(view); //0: click
      return true;
    }
    else return false;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Uses the mapping page's options menu, and removes the delete item unless expert mode is on.
    getMenuInflater().inflate(R.menu.mapping_page_omenu, menu);
    if (Settings.notExpertMode) menu.removeItem(R.id.delete_omenu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // In context-help mode, an options item shows help and does not run its action.
    if (mEnableContextHelp) {
      showContextHelp(item);
      return true; //processed!!!
    }
    switch (item.getItemId()) {
      case R.id.import_omenu: {
        // Import only records command 149 at STAGE_0 and reports the item as handled.
        mComCode = 149; //import command
        mComStage = STAGE_0;
        return true; //processed!!!
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Every options item gets the same "no help available" dialog.
   */
  private void showContextHelp(MenuItem item) {
    switch (item.getItemId()) {
      default: {
        Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    item.getItemId();
    return super.onContextItemSelected(item);
  }

  /**
   * Central step runner for all commands. It is called by dialogs when they close and directly
   * with null by buttons. A null dialog sets the button result to positive first, so a stage
   * started from a button behaves as if confirmed.
   */
  public void onDismiss(DialogInterface dialog)  {
    if (dialog==null) Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
    switch (mComCode) {
      case 274: { //more menu
        comMoreMenu();
        break;
      }
      case 305: { //history
        // sIntResult is checked against the history length before use. showText then moves the
        // chosen URL to the front of the history and loads it.
        if (Alerts.sButtonResult==DialogInterface.BUTTON_POSITIVE &&
            Alerts.sIntResult < mUrlHistory.length)
          showText(mUrlHistory[Alerts.sIntResult], false);
        break;
      }
      case 43: { //language
        switch (mComStage) {
          case STAGE_CHANGE_MAPPING: {
            // With no second language, a single-choice list of the preferred languages plus "<Show
            // All>" is shown, with the current mLanguage1 preselected. The toast appears only when
            // the node presets neither language.
            if (mLanguage2.equals("")) {
              mComStage = STAGE_EDIT_MAPPING;
              String languages = Settings.sPreferredLanguages;
              languages += ", <Show All>";
              // The preferred languages form one ", "-separated string, so "A, B" plus the extra
              // entry splits into ["A", "B", "<Show All>"]. Limit -1 keeps empty parts.
              String[] languageArray = languages.split(", ", -1);
              Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_text_language,
                  Tools.addIconsRound(mContext, languageArray, 1), Tools.findInStrings(languageArray, mLanguage1));
              if (mNode.getLanguage1().equals("") && mNode.getLanguage2().equals(""))
                Alerts.shortToast(mContext, Html.fromHtml("<small>\"Language can be preset in stack configuration\"</small>"));
            }
            else { //If languages are preset: allow switching only
              mComStage=STAGE_THEME_SELECTED; //Display text until dismissed
              String msgStart = "Text is written in: ";
              String msg = msgStart +
                  Tools.getLangLong(mFirstFieldIsTextLanguage ? mLanguage1 : mLanguage2) +
                  "<br><br>Translate to: " +
                  Tools.getLangLong(mFirstFieldIsTextLanguage ? mLanguage2 : mLanguage1) +
                  "<br><br><small>" + "Preset languages in the stack configuration." + "<small>";
              Alerts.threeButtons(mContext, mOnDismissListener,
                  Html.fromHtml(msg), R.string.ok_button, R.string.switch_button, R.string.cancel_button);
            }
            break;
          }
          case STAGE_EDIT_MAPPING: {
            if (Alerts.sButtonResult==DialogInterface.BUTTON_POSITIVE) {
              // "<Show All>" reopens the picker with every language, and the stage stays
              // STAGE_EDIT_MAPPING, so the next choice is handled here again. Any other choice
              // becomes mLanguage1 after Tools.moveRoundToEnd has processed the shown text.
              if (Alerts.sTextResult.equals("<Show All>")) {
                String[] allLanguages = Settings.getAllLanguages(this);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_text_language,
                    Tools.addIconsRound(mContext, allLanguages, 1), Tools.findInStrings(allLanguages, mLanguage1));
              }
              else {
                mLanguage1 = Tools.moveRoundToEnd(Alerts.sTextResult);
                setLanguageButton();
              }}
            break;
          }
          case STAGE_THEME_SELECTED: {
            // Swapping the flag reverses the source and target for new cards and translations, and
            // setLanguageButton redraws the flags in the new order.
            if (Alerts.isNeutral()) { //Switch
              mFirstFieldIsTextLanguage = !mFirstFieldIsTextLanguage;
              setLanguageButton();
            }
            break;
          }
          default: { }
        }
        break;
      }
      case 134: { //help
        // LINK_CLICKED reopens the last help topic with the extended text. Negative turns context
        // help off. Positive and neutral leave help mode on.
        Alerts.sShowMore = false;
        switch (Alerts.sButtonResult) {
          case Alerts.LINK_CLICKED: { //more
            Alerts.sShowMore = true;
            Alerts.showContextHelp(this, this, Alerts.sLastContextHelpId);
            break;
          }
          case DialogInterface.BUTTON_NEUTRAL: { //0
            break;
          }
          case DialogInterface.BUTTON_POSITIVE: {
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            setEnableContextHelp(false, false);
            break;
          }
        }
        break;
      }
      default: {
        Alerts.oneButton(this, "Unknown CommandCode", "To bad...");
      }
    }
  }

  /**
   * Handles results of the card editor, the translation page and the two file selectors. AR_SAVE
   * runs on into AR_LOAD without a break.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent passedIntent) {
    switch (requestCode) {
      case AR_EDIT_CARD: {
        break;
      }
      case AR_GOOGLE_TRANSLATE: {
        if ((resultCode==Activity.RESULT_OK) && (passedIntent!=null) &&
            (passedIntent.getStringExtra("source")!=null) && (passedIntent.getStringExtra("target")!=null)) {
          // Worked cases: with the text language in field 1 (flag true) and translate1To2 true or
          // absent, switchedFields is true and fields become {source, target}. With translate1To2
          // false it becomes false and fields become {target, source}, so the text-language string
          // still lands in field 1.
          boolean switchedFields = passedIntent.getBooleanExtra("translate1To2", true)==mFirstFieldIsTextLanguage;
          String[] fields = switchedFields ?
          new String[]{passedIntent.getStringExtra("source"), passedIntent.getStringExtra("target")} :
          new String[]{passedIntent.getStringExtra("target"), passedIntent.getStringExtra("source")};
          int cardIdx = (int) mNode.insertNewCard(fields);
          // The editor is opened for the new card only when the translation page asked for it with
          // "editCard".
          if (passedIntent.getBooleanExtra("editCard", false)) editCard(cardIdx, true);
        }
        break;
      }
      case AR_SAVE: {
        if (resultCode==Activity.RESULT_OK && passedIntent!=null) {
          if (mText!=null && mText.length()>2) {
            String currName = passedIntent.getStringExtra("currName");
            String currPath = passedIntent.getStringExtra("currPath");
            // mText holds the JSON-encoded script result. Decoding it removes the enclosing quotes
            // and turns escape sequences back into the characters they stand for.
            try {
              String text = new JSONArray("[" + mText + "]").getString(0);
              // The decoded HTML is written to the folder and file name returned by the file
              // selector.
              FileIo.writeToFile(text, currPath, currName);
            } catch (JSONException e) {
              Tools.handleException(mContext, mHandler, e);
            }
          }
          else Alerts.oneButton(mContext, "Text not extracted yet, function failed.");
        }
        //Fall through: the saved file is loaded and shown
      }
      case AR_LOAD: {
        // Proceeds only when mText already holds more than two characters. It then reads the
        // chosen file into mText and shows it as HTML content with useMe set to true, not as a
        // URL.
        if (resultCode==Activity.RESULT_OK && passedIntent!=null) {
          if (mText!=null && mText.length()>2) {
            String currName = passedIntent.getStringExtra("currName");
            String currPath = passedIntent.getStringExtra("currPath");
            mText = FileIo.readFromFile(currPath, currName);
            showText(mText, true);
          }
          else Alerts.oneButton(mContext, "Text not extracted yet, function failed.");
        }
        break;
      }
      case 207: {
        // Request code 207 is passed on to the superclass handler.
        super.onActivityResult(requestCode, resultCode, passedIntent);
        break;
      }
      default: { }
    }
  }

  /**
   * Opens the card editor for one card. Each nested edit takes a restore slot from the database.
   * The current slot index must be below 10, so index 9 still opens the editor and index 10 shows
   * the depth error instead.
   */
  private void editCard(int cardIdx, boolean isNewCard) {
    int restoreIdx = mDatabase.getRestoreIdx();
			if (restoreIdx < 10) { //maximum edit recursion depth
				Tools.logLineNumber(TAG);
				Intent newIntent = new Intent(this, _CardEditPage.class);
				newIntent.putExtra("cardIdx", cardIdx);
				// getRestoreIdxAndInc passes the current slot to the editor and increments the
				// counter, so the next nested edit gets the following slot.
				newIntent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
				newIntent.putExtra("title", getString(R.string.card_edit_page));
        newIntent.putExtra("isNewCard", isNewCard);
				startActivityForResultEx(newIntent, AR_EDIT_CARD, 42);
			} else Alerts.oneButton(mContext, R.string.err_max_edit_recursion_depth_reached, R.string.ok_button);
  }

  /**
   * Tools.getTransitions fills Tools.sThisEnter/sThisExit for the given id.
   * overridePendingTransition must be called right after the start call for those animations to
   * apply to it.
   */
  private void startActivityForResultEx(Intent newIntent, int actionResult, int transitionId) {
    Tools.getTransitions(transitionId);
    startActivityForResult(newIntent, actionResult);
    overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
  }

  /**
   * Provides functionality needed for the ContextualActionBar.
   */
  @Override
  public void onActionModeStarted(ActionMode mode) {
      // initialize mode, i.e. add the close button
      mComGroup.setVisibility(View.VISIBLE);
      // Showing mComGroup is what onKeyDown checks to decide that a key press should end the
      // contextual mode.
      super.onActionModeStarted(mode);
  }

  /**
   * For the card menu item, the page selection is fetched asynchronously and shown as a toast with
   * its raw JSON quotes. Any open action mode is finished whichever item was clicked.
   */
  public void onContextualMenuItemClicked(MenuItem item) {
    if(item.getItemId()==R.id.card_menu) {
      mWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
          new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
              Alerts.shortToast(mContext, "SELECTION:" + value);
            }
          });
    }
    if(mActionMode!=null) {
      mActionMode.finish();
    }
  }

  @Override public void onActionModeFinished(ActionMode mode) {
      // exit mode, remove the close button
      mActionMode = null;
      // Hiding mComGroup returns onKeyDown to normal Back handling in the WebView.
      mComGroup.setVisibility(View.GONE);
      super.onActionModeFinished(mode);
  }

  /**
   * onJsAlert confirms every page alert at once and returns true, so no alert dialog appears and
   * the page script continues.
   */
  final class MyWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      result.confirm();
      return true;
    }
  }


  /**
   * Downloads a page off the UI thread and loads the HTML into the WebView. url and baseUrl are
   * read from index 0 of the histories when the task is constructed, so showText appends to the
   * history before it creates the task.
   */
  private class LoadTask extends AsyncTask<Context, Integer, Long> {
    String url = mUrlHistory[0], baseUrl = mBaseUrlHistory[0], text;

    public void start(Context context) {
      // THREAD_POOL_EXECUTOR lets the download run in parallel with other AsyncTasks, not queued
      // on the default serial executor.
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    @Override
    protected void onPreExecute() {
      mProgressBar.setVisibility(View.VISIBLE);
      mEditText.setText(url);
      mWebView.requestFocus();
    }

    @Override
    protected Long doInBackground(Context... contexts) {
      try {
        // On IOException the exception is reported and text stays null, so onPostExecute loads
        // nothing.
        text = FileIo.downloadStringFromUrl(url, 3, "nOt fOunD");
      } catch (IOException e) {
        Tools.handleException(mContext, mHandler, e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Long result) {
      // A failed download only hides the progress bar. On success, onPageFinished hides the bar
      // once the WebView has rendered the page.
      if (text == null) { mProgressBar.setVisibility(View.GONE); return; }
      mText = text;
      mWebView.loadDataWithBaseURL(baseUrl, text, "text/html", "UTF-8", "file:///");
    }
  }

  /**
   * Draws the language button. One language gives a single flag from its lowercase short code. Two
   * languages give a two-flag image with the text language first: for example, mLanguage1 "de",
   * mLanguage2 "en" and the flag false put the "en" code first and "de" second.
   */
  private void setLanguageButton() {
    String text1 = Tools.getLangShort(mLanguage1);
    String text2 = "";
    Bitmap bmp;
    if (mLanguage2.equals("")) bmp = Tools.getBmpFromCode(mContext, text1.toLowerCase(Locale.US), 1);
    else {
      if (mFirstFieldIsTextLanguage) text2 = Tools.getLangShort(mLanguage2);
      else {
        text2 = text1;
        text1 = Tools.getLangShort(mLanguage2);
      }
      bmp = Tools.makeTwoFlagBmp(mContext, new String[]{text1, text2}, 1, 1);
    }
    mLanguageButton.setImageBitmap(bmp);
  }

  /**
   * Null is ignored, which keeps the current page. An empty string is replaced by a built-in start
   * address and loaded as a URL. With useMe true the string is HTML content loaded directly with a
   * fixed base; otherwise it is a URL that goes into the history and is downloaded by LoadTask.
   */
  private void showText(String text, boolean useMe) {
    if (text!=null) {
      if (text.equals("")) {
        text="https://elpais.com/tecnologia/2017/11/22/actualidad/1511353602_929162.html";
        useMe=false;
      }
      String url, htmlPage, textPage;
      // All three names refer to the same string; which one is used depends only on the branch
      // below.
      url = htmlPage = textPage = text;
      //text=null: keep current page, text="": start page, else file content or url
      if (useMe) {
        mText = htmlPage; //showText from file
        mWebView.loadDataWithBaseURL("http://www.spiegel.de", textPage, "text/html", "UTF-8", "file:///");
      } else {
        mUrl = url;
        appendToHistory(mUrl);
        new LoadTask().start(mContext);
      }
    }
  }

  /**
   * Moves the URL to the front of the history without duplicates. For example, [A, B, C] plus B
   * gives [B, A, C], and a 21st distinct entry pushes out the oldest one. The base URLs are then
   * rebuilt and the list is persisted.
   */
  private void appendToHistory(String url) {
    mUrlHistory = Tools.removeFromStrings(mUrlHistory, url);
    mUrlHistory = Tools.appendStrings(url, mUrlHistory);
    while (mUrlHistory.length>20) { //maximum history size
      mUrlHistory = Tools.removeLastString(mUrlHistory);
    }
    getBaseUrls();
    Settings.setReaderHistory(mUrlHistory);
  }

  private void getBaseUrls() {
    mBaseUrlHistory = new String[mUrlHistory.length];
    for (int i=0; i<mUrlHistory.length; i++) {
      try {
        URL url = new URL(mUrlHistory[i]);
        mBaseUrlHistory[i] = url.getProtocol() + "://" + url.getHost();
      } catch (MalformedURLException e) {
        mBaseUrlHistory[i] = "";
      }
    }
  }

}
