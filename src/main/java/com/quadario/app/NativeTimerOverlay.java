/*
 * Builds and runs a floating timer window drawn over other apps through WindowManager. It has a
 * draggable header, a clock, pause/resume, a timed-break editor, finish-confirmation buttons,
 * question-count and note fields, and a size-level row. User actions go through dispatch, which
 * tags each JSON command with a rising id, sets waiting and hands it to the service. commandResult
 * clears the wait only for the matching id, and receiveState copies session flags from the service
 * before renderState redraws. Text entry needs a focusable window, so focusInput and hideKeyboard
 * toggle FLAG_NOT_FOCUSABLE and save and restore the position, while repositionForKeyboard moves
 * the window above the keyboard.
 */
package com.quadario.app;

import android.app.Service;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads timerActive, timerRunning, timerCountdown, timerWhen and timerText from the service, and
 * writes the service's shared params and cornerAnchored fields.
 */
final class NativeTimerOverlay {

    final OverlayService service;
    /**
     * Main-looper handler, so every posted task touches views on the UI thread; dispose removes
     * all of its callbacks.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final LinearLayout root, controls, decisions, levels, breakEditor, fields;
    final ScrollView content;
    final TextView status, clock, feedback, totals;
    final Button playPause, breakButton, finishButton;
    final EditText breakMinutes, done, correct, note;

    int level = 1;
    /**
     * decision shows the finish-confirmation panel in place of the controls; breakActive, canBreak
     * and busy are overwritten on each receiveState.
     */
    boolean decision = false, breakActive = false, canBreak = false, busy = false;
    /**
     * waiting stays true from an accepted dispatch until the matching result, a failed send, or
     * the 8-second timeout.
     */
    boolean waiting = false, keyboardVisible = false;
    /**
     * Id of the latest dispatched command; it is pre-incremented, so the first id is 1, and
     * results carrying any other id are ignored.
     */
    int pendingId = 0;
    /**
     * Time of the last accepted dispatch; commands arriving within 130 ms of it are dropped.
     */
    long lastCommandTime = 0;
    boolean inputOpen = false;
    /**
     * Snapshot of the position taken only when input first opens, so moving between fields keeps
     * the original position.
     */
    int previousX, previousY; boolean previousCorner;

    /**
     * Reschedules itself every 250 ms but stops once root is detached, so show must post it again
     * after re-adding the view.
     */
    final Runnable clockTick = new Runnable() { @Override public void run() {
        if (root.getParent() == null) return; updateClock(); handler.postDelayed(this, 250);
    }};

    /**
     * The window params are created before the final setLevel(1), because setLevel writes
     * service.params.
     */
    NativeTimerOverlay(OverlayService service) {
        this.service = service;
        root = new LinearLayout(service); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(shape(0xFF112C45, 0xFF345C76, 13));
        root.setPadding(dp(5), dp(4), dp(5), dp(4));
        root.setFocusableInTouchMode(true);

        LinearLayout header = new LinearLayout(service); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("\u283f  Estudo Líquido", 12, 0xFFE0F7FC, true); title.setPadding(dp(9), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(34), 1));
        Button close = button("×", 0xFF244660, 0xFFFFFFFF); close.setContentDescription("Fechar cronômetro flutuante, sem encerrar sessão");
        // Returns to the app with false; no command is dispatched.
        close.setOnClickListener(v -> service.returnToApp(false));
        header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(34)));
        root.addView(header);

        content = new ScrollView(service); content.setFillViewport(false); content.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(service); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(5), 0, dp(5), dp(3)); content.addView(body);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        status = text("PRONTO", 11, 0xFFFFC66A, true); body.addView(status);
        clock = text("00:00:00", 31, 0xFFFFFFFF, true); clock.setGravity(Gravity.CENTER);
        clock.setPadding(0, dp(4), 0, dp(6)); clock.setFontFeatureSettings("tnum"); body.addView(clock);

        controls = new LinearLayout(service); controls.setOrientation(LinearLayout.VERTICAL);
        LinearLayout actions = new LinearLayout(service); actions.setGravity(Gravity.CENTER_VERTICAL);
        playPause = button("Pausar", 0xFF1E466C, 0xFFFFFFFF); playPause.setOnClickListener(v -> {
            if (waiting) return;
            // During a break this always sends resume, even when the timer is running; otherwise
            // it pauses a running timer and resumes a stopped one.
            if (!breakActive && service.timerRunning) dispatch("pause", null); else dispatch("resume", null);
        }); actions.addView(playPause, new LinearLayout.LayoutParams(0, dp(40), 1));
        breakButton = button("Pausa", 0xFF1E466C, 0xFFFFFFFF); breakButton.setContentDescription("Pedir pausa cronometrada");
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(40), 0.8f); bp.setMargins(dp(4),0,dp(4),0); actions.addView(breakButton, bp);
        finishButton = button("Finalizar", 0xFF254664, 0xFFFFFFFF);
        // The panel is shown locally before dispatch, so it appears at once; dispatch then blocks
        // further commands until a reply.
        finishButton.setOnClickListener(v -> { if (!waiting) { decision = true; renderState(); dispatch("finish-request", null); } });
        actions.addView(finishButton, new LinearLayout.LayoutParams(0, dp(40), 1));
        controls.addView(actions);

        breakEditor = new LinearLayout(service); breakEditor.setGravity(Gravity.CENTER_VERTICAL); breakEditor.setVisibility(View.GONE);
        breakMinutes = input("min", InputType.TYPE_CLASS_NUMBER); breakMinutes.setText("5");
        breakEditor.addView(breakMinutes, new LinearLayout.LayoutParams(0, dp(40), 1));
        Button startBreak = button("Iniciar pausa", 0xFFE5B866, 0xFF122F45); startBreak.setOnClickListener(v -> {
            // parseInt gives -1 for empty or non-numeric text, so "" and "abc" fail the 1 to 60
            // check; "15" sends {"minutes":15}.
            int min = parseInt(breakMinutes.getText().toString()); if (min < 1 || min > 60) { message("Informe 1 a 60 minutos."); return; }
            JSONObject p = new JSONObject(); try { p.put("minutes", min); } catch (Exception ignored) {} hideKeyboard(); breakEditor.setVisibility(View.GONE); dispatch("break", p);
        }); LinearLayout.LayoutParams ssb = new LinearLayout.LayoutParams(0, dp(40), 2); ssb.setMargins(dp(4),0,0,0); breakEditor.addView(startBreak, ssb);
        // Opening the editor focuses the minutes field, which makes the window focusable and
        // raises the keyboard.
        controls.addView(breakEditor); breakButton.setOnClickListener(v -> { if (waiting) return; breakEditor.setVisibility(breakEditor.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE); if (breakEditor.getVisibility()==View.VISIBLE) focusInput(breakMinutes); });
        body.addView(controls);

        decisions = new LinearLayout(service); decisions.setOrientation(LinearLayout.VERTICAL); decisions.setVisibility(View.GONE);
        TextView ask = text("Deseja finalizar? O tempo continua fluindo.", 12, 0xFFE4EFF8, true); ask.setPadding(0, dp(5), 0, dp(5)); decisions.addView(ask);
        Button discard = button("Encerrar sem salvar", 0xFF7B3044, 0xFFFFFFFF); discard.setOnClickListener(v -> { if (!waiting) dispatch("discard", null); }); decisions.addView(discard, fullRow());
        Button review = button("Revisar e salvar", 0xFFEBBA63, 0xFF112E43); review.setOnClickListener(v -> { if (!waiting) dispatch("review", null); }); decisions.addView(review, fullRow());
        // Hides the panel locally first; dispatch still drops the command if one is pending.
        Button cancel = button("Continuar estudando", 0xFF244660, 0xFFFFFFFF); cancel.setOnClickListener(v -> { decision = false; renderState(); dispatch("finish-cancel", null); }); decisions.addView(cancel, fullRow());
        body.addView(decisions);

        fields = new LinearLayout(service); fields.setOrientation(LinearLayout.VERTICAL);
        LinearLayout qr = new LinearLayout(service); qr.setGravity(Gravity.CENTER_VERTICAL);
        done = input("Feitas", InputType.TYPE_CLASS_NUMBER); correct = input("Certas", InputType.TYPE_CLASS_NUMBER);
        qr.addView(done, new LinearLayout.LayoutParams(0, dp(42), 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(42), 1); cp.setMargins(dp(4),0,dp(4),0); qr.addView(correct, cp);
        // Accepts done from 1 to 1,000,000 and correct from 0 to done, so 10 done with 12 correct
        // is rejected, and an empty field parses to -1 and is rejected. The fields are cleared
        // only after a successful result.
        Button q = button("Salvar", 0xFFFFC66D, 0xFF102E46); q.setOnClickListener(v -> { int d=parseInt(done.getText().toString()), c=parseInt(correct.getText().toString()); if(d<1||d>1000000||c<0||c>d){message("Confira feitas e certas.");return;} JSONObject p=new JSONObject(); try{p.put("total",d);p.put("correct",c);}catch(Exception ignored){} dispatch("questions",p);}); qr.addView(q, new LinearLayout.LayoutParams(dp(66), dp(42))); fields.addView(qr);
        LinearLayout nr = new LinearLayout(service); nr.setGravity(Gravity.CENTER_VERTICAL); note = input("Observação rápida", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); nr.addView(note, new LinearLayout.LayoutParams(0, dp(42), 1));
        Button s = button("Salvar", 0xFFFFC66D, 0xFF102E46); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(66), dp(42)); sp.setMargins(dp(4),0,0,0); nr.addView(s, sp);
        // Trimming rejects whitespace-only notes; the field is cleared in commandResult on
        // success.
        s.setOnClickListener(v -> { String t=note.getText().toString().trim(); if(t.isEmpty()){message("Escreva uma observação.");return;} JSONObject p=new JSONObject(); try{p.put("value",t);}catch(Exception ignored){} dispatch("note",p); }); LinearLayout.LayoutParams ns=fullRow();ns.topMargin=dp(5);fields.addView(nr,ns);
        totals = text("Total: 0 feitas · 0 certas", 11, 0xFFC5DAEC, false); LinearLayout.LayoutParams tp=fullRow(); tp.topMargin=dp(4); fields.addView(totals,tp); body.addView(fields);

        feedback = text("", 11, 0xFFFFCB85, false); feedback.setVisibility(View.GONE); body.addView(feedback);

        levels = new LinearLayout(service); levels.setGravity(Gravity.CENTER_VERTICAL); levels.setPadding(dp(3), dp(3), dp(3), 0);
        levels.addView(text("Nível", 12, 0xFFE0EDF6, false), new LinearLayout.LayoutParams(0, dp(35), 1));
        // selected copies i because the lambda needs an effectively final value.
        for (int i=1;i<=3;i++) { int selected=i; Button b=button(String.valueOf(i),0xFF234460,0xFFFFFFFF); b.setOnClickListener(v->setLevel(selected)); LinearLayout.LayoutParams lb=new LinearLayout.LayoutParams(0,dp(35),1); lb.leftMargin=dp(4); levels.addView(b,lb); }
        root.addView(levels);

        // A placeholder size replaced by setLevel(1). Not focusable, so the keyboard stays with
        // the app underneath until focusInput clears the flag.
        service.params = new WindowManager.LayoutParams(dp(280), dp(340), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left.
        service.params.gravity = Gravity.TOP | Gravity.LEFT; service.params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE; service.cornerAnchored = true; service.clamp();

        // The title acts as the drag handle for the floating window
        title.setOnTouchListener(new View.OnTouchListener() { float sx, sy; int px, py; @Override public boolean onTouch(View v, MotionEvent e) { switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN: hideKeyboard(); sx=e.getRawX(); sy=e.getRawY(); px=service.params.x; py=service.params.y; return true; case MotionEvent.ACTION_MOVE: service.cornerAnchored = false; service.params.x=px+Math.round(e.getRawX()-sx); service.params.y=py+Math.round(e.getRawY()-sy); service.clamp(); service.updateLayout(); return true; default: return true; }}});
        // Keyboard visibility is read only on API 30 and later, so on older versions visible is
        // always false. On the shown-to-hidden transition the window is restored; on show it is
        // moved above the keyboard. Both are posted rather than run during inset dispatch.
        root.setOnApplyWindowInsetsListener((v, insets) -> { boolean visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets.isVisible(WindowInsets.Type.ime()); boolean wasVisible = keyboardVisible; if (visible != wasVisible) { keyboardVisible = visible; if (wasVisible && !visible) handler.post(this::hideKeyboard); else if (visible) handler.post(this::repositionForKeyboard); } return v.onApplyWindowInsets(insets); });
        // Level 1 gives 272×337 dp.
        setLevel(1); renderState();
    }
    LinearLayout.LayoutParams fullRow() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)); }
    int dp(float value) { return service.dp(value); }
    GradientDrawable shape(int fill, int stroke, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); d.setStroke(dp(1),stroke); return d; }
    TextView text(String value, int size, int color, boolean bold) { TextView t=new TextView(service); t.setText(value); t.setTextColor(color); t.setTextSize(size); if(bold)t.setTypeface(null,Typeface.BOLD); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    Button button(String value, int fill, int color) { Button b=new Button(service); b.setAllCaps(false); b.setText(value); b.setTextSize(11); b.setTextColor(color); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(2),0,dp(2),0); b.setBackground(shape(fill,0xFF496882,9)); return b; }
    EditText input(String hint, int type) { EditText e=new EditText(service); e.setSingleLine(true); e.setTextSize(13); e.setInputType(type); e.setHint(hint); e.setHintTextColor(0xFF9FB6C8); e.setTextColor(0xFFFFFFFF); e.setPadding(dp(7),0,dp(7),0); e.setBackground(shape(0xFF142B44,0xFF607E95,9)); e.setOnFocusChangeListener((v,f)->{if(f)focusInput(e);}); return e; }
    /**
     * -1 on failure lies outside every range the callers accept.
     */
    int parseInt(String v){try{return Integer.parseInt(v.trim());}catch(Exception ignored){return -1;}}
    /**
     * Clamps the level to 1 to 3, so 5 becomes 3 (332×387 dp) and 0 becomes 1. These heights are
     * the ones hideKeyboard and repositionForKeyboard restore.
     */
    void show(){service.wm.addView(root,service.params);handler.post(clockTick);} void setLevel(int value){level=Math.max(1,Math.min(3,value));service.params.width=dp(level==1?272:level==2?300:332);service.params.height=dp(level==1?337:level==2?363:387);service.clamp();service.updateLayout();}
    /**
     * The finish panel shows if either finishPending or finishOpen is true; absent keys read as
     * false and absent totals as 0.
     */
    void receiveState(JSONObject s){breakActive=s.optBoolean("breakActive",false);canBreak=s.optBoolean("canBreak",false);busy=s.optBoolean("busy",false);decision=s.optBoolean("finishPending",false)||s.optBoolean("finishOpen",false);totals.setText("Total: "+s.optInt("questionsTotal")+" feitas · "+s.optInt("questionsCorrect")+" certas");renderState();}
    /**
     * Status priority is inactive, then break, then running, then paused. Every button is disabled
     * while waiting or busy, and the break button also needs canBreak.
     */
    void renderState(){status.setText(!service.timerActive?"PRONTO":breakActive?"PAUSA CRONOMETRADA":service.timerRunning?"TEMPO FLUINDO":"PAUSADO"); status.setTextColor(breakActive?0xFFF5B978:service.timerRunning?0xFFA4E5DC:0xFFFDCC75); decisions.setVisibility(decision?View.VISIBLE:View.GONE); controls.setVisibility(decision?View.GONE:View.VISIBLE); fields.setVisibility(!decision&&service.timerActive?View.VISIBLE:View.GONE); playPause.setText(breakActive?"Voltar ao estudo":service.timerRunning?"Pausar":"Retomar"); playPause.setEnabled(service.timerActive&&!waiting&&!busy); finishButton.setEnabled(service.timerActive&&!waiting&&!busy); breakButton.setEnabled(canBreak&&!waiting&&!busy);}
    /**
     * Countdown gives when minus now, elapsed gives now minus when, and negatives clamp to 0. For
     * example, 3,725,000 ms shows 01:02:05. A stopped timer shows service.timerText, and the text
     * is set only when it changes.
     */
    void updateClock(){long raw=service.timerRunning?(service.timerCountdown?service.timerWhen-System.currentTimeMillis():System.currentTimeMillis()-service.timerWhen):0; if(!service.timerRunning){clock.setText(service.timerText);return;} String v=String.format(Locale.US,"%02d:%02d:%02d",Math.max(0,raw)/3600000,Math.max(0,raw)/60000%60,Math.max(0,raw)/1000%60); if(!v.contentEquals(clock.getText()))clock.setText(v);}
    /**
     * Hides after 5 s only if the text is unchanged, so an older timer cannot hide a newer
     * message.
     */
    void message(String value){feedback.setText(value);feedback.setVisibility(View.VISIBLE);handler.postDelayed(()->{if(feedback.getText().toString().equals(value))feedback.setVisibility(View.GONE);},5000);}
    /**
     * Writes command and id into the caller's payload object, or into a new one when null.
     */
    void dispatch(String command, JSONObject payload){if(waiting)return;long now=System.currentTimeMillis();if(now-lastCommandTime<130)return;lastCommandTime=now;int id=++pendingId;try{if(payload==null)payload=new JSONObject();payload.put("command",command);payload.put("id",id);}catch(Exception ignored){} if("pause".equals(command))playPause.setText("Pausando…"); if("resume".equals(command))playPause.setText("Retomando…"); waiting=true;renderState();
        // A false return from sendCommand undoes the wait at once. The 8-second timeout acts only
        // if this same id is still pending.
        if(!service.sendCommand(payload)){waiting=false;renderState();message("A tela principal está reconectando. Tente novamente.");return;} handler.postDelayed(()->{if(waiting&&pendingId==id){waiting=false;renderState();message("Sem confirmação da tela principal. Verifique sua conexão e tente novamente.");}},8000);}
    /**
     * Results for stale ids are ignored. On failure the result's message is shown, or a default
     * one. Question fields clear only for a "questions" result while done is non-empty.
     */
    void commandResult(JSONObject r){if(r.optInt("id")!=pendingId)return;waiting=false;renderState();if(!r.optBoolean("ok",false)){message(r.optString("message","Não foi possível concluir a ação."));return;} if(!done.getText().toString().isEmpty()&&r.optInt("id")>0&&"questions".equals(r.optString("command"))){done.setText("");correct.setText("");hideKeyboard();} if("note".equals(r.optString("command"))){note.setText("");hideKeyboard();}}
    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the EditText receive keyboard input. The keyboard is
     * requested 90 ms later, after updateLayout has applied the new flags.
     */
    void focusInput(EditText input){if(service.params==null)return;if(!inputOpen){previousX=service.params.x;previousY=service.params.y;previousCorner=service.cornerAnchored;}inputOpen=true;service.params.flags&=~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;service.params.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;service.params.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;service.updateLayout();input.requestFocus();input.postDelayed(()->{InputMethodManager imm=(InputMethodManager)service.getSystemService(Service.INPUT_METHOD_SERVICE);imm.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT);repositionForKeyboard();},90);}
    /**
     * Starts from service.availableBounds; on API 30 and later with the keyboard shown, the bottom
     * is raised to 8 dp above the keyboard.
     */
    void repositionForKeyboard(){if(service.overlay==null||service.params==null)return;Rect free=service.availableBounds();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){WindowInsets insets=service.wm.getCurrentWindowMetrics().getWindowInsets();if(insets.isVisible(WindowInsets.Type.ime())){int ime=insets.getInsets(WindowInsets.Type.ime()).bottom;Rect bounds=service.wm.getCurrentWindowMetrics().getBounds();free.bottom=Math.min(free.bottom,bounds.bottom-ime-dp(8));}}
        // While input is open the height shrinks to the free area, never below 120 dp, and the
        // window sits on its bottom edge. For example, with a free area from 0 to 900 px and a
        // level height of 1011 px, the height becomes 900 and y becomes 0. Otherwise the saved
        // anchor and position are restored.
        if(keyboardVisible||inputOpen){service.cornerAnchored=false;int max=Math.max(dp(120),free.height());service.params.height=Math.min(dp(level==1?337:level==2?363:387),max);service.clamp();service.params.y=Math.max(free.top,free.bottom-service.params.height);}else{service.cornerAnchored=previousCorner;if(!previousCorner){service.params.x=previousX;service.params.y=previousY;}service.clamp();} service.updateLayout();}
    /**
     * Always hides the keyboard, but restores the flags, level height and position only when
     * inputOpen is set, so repeated calls do nothing more.
     */
    void hideKeyboard(){InputMethodManager imm=(InputMethodManager)service.getSystemService(Service.INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(root.getWindowToken(),0);if(inputOpen){inputOpen=false;keyboardVisible=false;done.clearFocus();correct.clearFocus();note.clearFocus();breakMinutes.clearFocus();root.requestFocus();service.params.flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;service.params.height=dp(level==1?337:level==2?363:387);service.cornerAnchored=previousCorner;if(!previousCorner){service.params.x=previousX;service.params.y=previousY;}service.clamp();service.updateLayout();}}
    /**
     * Removing all callbacks also stops clockTick, pending message hides and command timeouts.
     */
    void dispose(){hideKeyboard();handler.removeCallbacksAndMessages(null);}
}
