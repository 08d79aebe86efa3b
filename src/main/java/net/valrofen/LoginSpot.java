/*
 * Builds and runs the login screen: a scene2d table with user and password fields, login and
 * register buttons, and remember, options, repair and server-cycling controls, each wired for
 * directional focus moves. Pressing login or register validates the input, saves or clears the
 * remembered account, then starts a thread that submits ConnectProcess to a single-thread
 * executor, at most twice, with an 8-second wait each time. Results reach the render thread only
 * through the volatile uiState, which ForwardGUI.render reads each frame and then resets to
 * PENDING. The outer create() is polled until the updater reaches step 1; only then are servers
 * loaded and the plug configured. On a first launch on a pad or TV device, a GamePadMapper overlay
 * collects twelve key codes before the form is shown.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.PeerChannel;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GPopUp;
import net.ce.gfx.GProgress;
import net.ce.gfx.GScene;
import net.britenix.util.CryptoEngine;
import net.britenix.util.StringUtil;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.ClickableLabel;
import net.valrofen.gui.Disconnectable;
import net.valrofen.gui.ForwardGUI;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.LoadingSplash;
import net.valrofen.gui.TextFieldHandler;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;
import net.valrofen.util.NetUpdater;

/**
 * Connect In game
 */
public class LoginSpot implements KeyboardFocusHelper.TextFieldFocusable, GScene, Disconnectable {
    /**
     * When true, the screen's create() ends the process at once instead of building the form.
     */
    public static boolean shutdown = false;
    /**
     * Set while GamePadMapper is collecting key codes, and cleared once all twelve are stored.
     */
    public static boolean mapMode = false;

    /**
     * Null means the mapper has not loaded its textures yet; render() uses null plus
     * Conf.firstLaunch to decide whether to show the mapper, and the options click on GUI.ouya
     * sets it back to null to restart mapping.
     */
    static Texture gamePad = null;
    static Texture circleTexture;
    static Texture padR1Texture;
    static Texture padL1Texture;
    static Texture padR2Texture;
    static Texture padL2Texture;
    /**
     * Key code handed to GamePadMapper; zero means no key is pending, and the mapper's draw() sets
     * it back to zero after using it.
     */
    public static int lastKey;

    /**
     * Text form of the game server's resolved IP, set by ConnectProcess; the two key file names
     * below are built from it.
     */
    static public String gameServId;

    /**
     * Set by goIn from the button that was pressed; enter() uses it to choose register or
     * authenticate, and render() uses it to choose the next spot on SUCCESS.
     */
    public static boolean registerMode;

    GLayer form;
    GPopUp popUp;
    TextFieldHandler user;
    TextFieldHandler password;
    BrowsableButton login;
    BrowsableButton register;
    ClickableLabel optionLabel;
    ClickableLabel repairLabel;
    ClickableLabel rememberLabel;
    ClickableLabel server;

    CheckBox remember;
    LoadingSplash progress;

    /**
     * Index suffix for the server.* configuration keys; nextServer wraps it to 0 when no social
     * domain exists for the next index.
     */
    private byte serverIdx = 0;

    /**
     * A single thread, so connection attempts run one after another; dispose() shuts it down.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    BackGround background;
    /**
     * Static, so the updater is shared across instances; create() starts one only if none exists,
     * and the repair action replaces it.
     */
    static NetUpdater upter;
    /**
     * One key code per GamePadMapper action, in the same order as its actions array; 0 marks a
     * slot not yet assigned.
     */
    int[] actionMap = new int[12];
    short count = 0;
    /**
     * Index of the action the mapper is currently prompting for.
     */
    int padMapIdx = 0;

    /**
     * The whole screen lives in this anonymous ForwardGUI, sized to the client's zoomed width and
     * height.
     */
    ForwardGUI ui = new ForwardGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
        Table table;

        @Override
        public void dispose() {
            // background is only created at the end of create(), so it may still be null here.
            if (background != null)
                background.dispose();
            super.dispose();
        }

        @Override
        public void create() {
            if (shutdown) {
                System.exit(0);
            } else {
                try {
                    // Every later step reads configuration, so a load failure logs and ends the
                    // process instead of continuing.
                    Conf.load();
                } catch (Exception e) {
                    System.err.println(e);
                    Log.log("Unable to load configuration", e, Level.SEVERE);
                    System.exit(0);
                }

                // The splash is added by goIn while connecting and removed again by the FAIL and
                // FATAL cases in render().
                progress = new LoadingSplash(I18N.getGUILabel("gui.msg.connect"), skin.get(Label.LabelStyle.class));
                table = new Table();
                // Wrapping the table in a layer lets goIn and the mapper detach and re-attach the
                // whole form as one unit.
                form = new GLayer(table);

                //Pop-up
                popUp = new GPopUp(Client.instance.getXZoomCenter(), Client.instance.getYZoomCenter(), this, form) {
                    @Override
                    protected void onHide() {
                        super.onHide();
                        // Dating the last attempt 500 ms back keeps goIn's 1000 ms guard closed
                        // for 500 ms after the popup hides, so the press that closed it cannot
                        // start a login. For example, hiding at 10000 gives 9500; a press at 10300
                        // is refused (800 < 1000), one at 10500 is accepted.
                        lastAttempt = System.currentTimeMillis() - 500;
                    }
                };

                // Login and register share one row, so left and right both lead to the other
                // button.
                login = new BrowsableButton(I18N.getGUILabel("gui.button.login"), skin) {
                    @Override
                    public Browsable goUp() {
                        return password;
                    }

                    @Override
                    public Browsable goRight() {
                        return register;
                    }

                    @Override
                    public Browsable goLeft() {
                        return register;
                    }

                    @Override
                    public Browsable goDown() {
                        return rememberLabel;
                    }

                    @Override
                    public void action() {
                        goIn(this);
                    }
                };

                // Leaving NONE matters: disconnect() ignores calls while uiState is still NONE.
                uiState = LoginState.PENDING;

                register = new BrowsableButton(I18N.getGUILabel("gui.button.register"), skin) {
                    @Override
                    public Browsable goUp() {
                        return password;
                    }

                    @Override
                    public Browsable goRight() {
                        return login;
                    }

                    @Override
                    public Browsable goLeft() {
                        return login;
                    }

                    @Override
                    public Browsable goDown() {
                        return optionLabel;
                    }

                    @Override
                    public void action() {
                        goIn(this);
                    }
                };

                user = new TextFieldHandler(false) {
                    @Override
                    public String format(String value) {
                        // Cuts to 8 characters and then trims, so leading spaces count toward the
                        // limit: "  alice123x" becomes "  alice1" and then "alice1".
                        return (value.length() > 8 ? value.substring(0, 8) : value).trim();
                    }

                    @Override
                    public Browsable goUp() {
                        return server;
                    }

                    @Override
                    public Browsable goDown() {
                        return password;
                    }

                    @Override
                    public Browsable goLeft() {
                        // Left and right return the field itself, so horizontal moves keep focus
                        // here.
                        return this;
                    }

                    @Override
                    public Browsable goRight() {
                        return this;
                    }

                    @Override
                    public void action1() {
                        KeyboardFocusHelper.doAction(ui, ic, user.tf);
                    }
                };
                KeyboardFocusHelper.addListenerTo(LoginSpot.this, user.tf);
                // Reset before registering the contexts of the two fields below.
                VKeyBoard.reset();
                VKeyBoard.VKContext vkc = new VKeyBoard.VKContext() {
                    @Override
                    public void setup() {
                        VKeyBoard vk = new VKeyBoard();
                        // A length of 8 matches the 8-character cut in format().
                        vk.maxLength = 8;
                        vk.show(ui, user.tf, ic, false, user);
                        ((GameInputController) ic).focus.widget = user;
                        ((GameInputController) ic).focusEnabled = true;

                    }
                };
                VKeyBoard.setContext(vkc, user.tf);

                Label userLabel = new Label(I18N.getGUILabel("gui.label.user"), skin.get(Label.LabelStyle.class));

                password = new TextFieldHandler(true) {
                    @Override
                    public String format(String value) {
                        return StringUtil.fit2SizeOnRight(value, ' ', 8);
                    }

                    @Override
                    public Browsable goUp() {
                        return user;
                    }

                    @Override
                    public Browsable goDown() {
                        return login;
                    }

                    @Override
                    public Browsable goLeft() {
                        return this;
                    }

                    @Override
                    public Browsable goRight() {
                        return this;
                    }

                    @Override
                    public void action1() {
                        KeyboardFocusHelper.doAction(ui, ic, password.tf);
                    }
                };
                KeyboardFocusHelper.addListenerTo(LoginSpot.this, password.tf);
                VKeyBoard.VKContext vkc1 = new VKeyBoard.VKContext() {
                    @Override
                    public void setup() {
                        VKeyBoard vk = new VKeyBoard();
                        vk.maxLength = 8;
                        vk.show(ui, password.tf, ic, false, password);
                        ((GameInputController) ic).focus.widget = password;
                        ((GameInputController) ic).focusEnabled = true;

                    }
                };
                VKeyBoard.setContext(vkc1, password.tf);

                // The password is filled only together with a stored user, both coming from the
                // remembered account.
                if (Conf.getLastUser() != null) {
                    user.setText(Conf.getLastUser());
                    password.setText(Conf.getLastPassword());
                }

                Label passLabel = new Label(I18N.getGUILabel("gui.label.password"), skin.get(Label.LabelStyle.class));

                table.setWidth(Client.instance.getZoomWidth());
                table.setHeight(Client.instance.getZoomHeight());
                table.add(userLabel);
                // With zoom on and a non-negative ratio, the field grows by (ratio + 1): a ratio
                // of 0.5 gives 1.5 times fit2Density(100); a negative ratio keeps the base width.
                if (GUI.zoom) {
                    user.tf.setScale(0.8f);
                    if (GUI.ZOOM_RATIO < 0)
                        table.add(user.widget).width(GUI.fit2Density(100));
                    else
                        table.add(user.widget).width(GUI.fit2Density(100) * (GUI.ZOOM_RATIO + 1f));
                } else {
                    table.add(user.widget).width(GUI.fit2Density(100));
                }
                table.row();
                table.add(passLabel);
                if (GUI.zoom) {
                    if (GUI.ZOOM_RATIO < 0)
                        table.add(password.widget).width(GUI.fit2Density(100));
                    else
                        table.add(password.widget).width(GUI.fit2Density(100) * (GUI.ZOOM_RATIO + 1f));
                } else {
                    table.add(password.widget).width(GUI.fit2Density(100));
                }

                table.row();
                table.add(login).pad(20);
                table.add(register);
                table.row();

                // Its checked state is read only in goIn, to decide whether to store or clear the
                // account.
                remember = new CheckBox("", skin);

                rememberLabel = new ClickableLabel(I18N.getGUILabel("gui.label.remember"), skin) {

                    @Override
                    protected void clicked() {
                        // Clicking the label toggles the box, so the label works as a larger
                        // target.
                        remember.setChecked(!remember.isChecked());
                    }

                    @Override
                    public Browsable goLeft() {
                        return optionLabel;
                    }

                    @Override
                    public Browsable goRight() {
                        return optionLabel;
                    }

                    @Override
                    public Browsable goUp() {
                        return login;
                    }

                    @Override
                    public Browsable goDown() {
                        return server;
                    }
                };

                ImageButton options = new ImageButton(new TextureRegionDrawable(new TextureRegion(GUI.loadTexture("pad"))), new TextureRegionDrawable(new TextureRegion(GUI.loadTexture("padBD"))));
                ClickListener clOpt = new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // On GUI.ouya this restarts pad mapping instead of opening options:
                        // clearing actionMap, the indexes and focus, setting firstLaunch and
                        // nulling gamePad makes the next render() show a new GamePadMapper.
                        if (GUI.ouya) {
                            for (int i = 0; i < actionMap.length; i++)
                                actionMap[i] = 0;
                            count = 0;
                            padMapIdx = 0;
                            ((GameInputController) ic).focus.widget = null;
                            Conf.firstLaunch = true;
                            gamePad = null;
                        } else {
                            Client.instance.goSpot(Client.Spot.OPTIONS);
                        }
                    }
                };
                options.addListener(clOpt);

                Button repair = new Button(new TextureRegionDrawable(new TextureRegion(Client.repair)));
                // Two-step confirmation: the first click appends a "do nothing" button (ro2) and a
                // full-update button (ro1) under the table, and confirm stops a second pair being
                // added while they are shown.
                ClickListener clRepair = new ClickListener() {
                    BrowsableButton ro1;
                    BrowsableButton ro2;
                    boolean confirm = false;

                    public void hideRep() {
                        // Cell height and colspan are reduced before the actors are removed, so
                        // the freed rows take no space; confirm is cleared so repair can be asked
                        // again.
                        table.getCell(ro1).height(0);
                        table.getCell(ro1).colspan(0);
                        table.getCell(ro2).height(0);
                        table.removeActor(ro2);
                        table.removeActor(ro1);
                        // The removed buttons can no longer hold focus, so pad and TV devices
                        // return it to repairLabel.
                        if (GUI.ouya || GUI.tv)
                            ((GameInputController) ic).focus.widget = repairLabel;
                        confirm = false;
                    }

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (!confirm) {
                            confirm = true;
                            // Up and down move between the two confirm buttons; left and right
                            // keep focus in place.
                            ro1 = new BrowsableButton(I18N.getGUILabel("gui.label.fullupt"), GUI.skin) {
                                @Override
                                public Browsable goUp() {
                                    return ro2;
                                }

                                @Override
                                public Browsable goRight() {
                                    return ro1;
                                }

                                @Override
                                public Browsable goLeft() {
                                    return ro1;
                                }

                                @Override
                                public Browsable goDown() {
                                    return ro2;
                                }

                                @Override
                                public void action() {
                                    // Deletes every entry directly under the home folder except
                                    // names starting with cfg.properties or server.dat, so
                                    // configuration and the server list remain; then resets
                                    // NetUpdater.lastUpt to 0 and starts a fresh updater.
                                    File f = Gdx.files.getFileHandle(CE.getHome(), Files.FileType.Absolute).file();
                                    File[] fl = f.listFiles();
                                    for (int i = 0; i < fl.length; i++) {
                                        if (!fl[i].getName().startsWith("cfg.properties") && !fl[i].getName().startsWith("server.dat")) {
                                            fl[i].delete();
                                        }
                                    }
                                    hideRep();
                                    NetUpdater.lastUpt = 0;
                                    upter = new NetUpdater(Client.instance.loading);
                                    upter.start();
                                }
                            };
                            ro2 = new BrowsableButton(I18N.getGUILabel("gui.label.donoting"), GUI.skin) {
                                @Override
                                public Browsable goUp() {
                                    return ro1;
                                }

                                @Override
                                public Browsable goRight() {
                                    return ro2;
                                }

                                @Override
                                public Browsable goLeft() {
                                    return ro2;
                                }

                                @Override
                                public Browsable goDown() {
                                    return ro1;
                                }

                                @Override
                                public void action() {
                                    hideRep();
                                }
                            };
                            table.add(ro2).colspan(2).right();
                            table.row();
                            // ro1 takes ro2's width so both buttons line up.
                            table.add(ro1).colspan(2).right().width((int) ro2.getWidth());
                            // On pad and TV devices focus starts on the "do nothing" choice.
                            if (GUI.ouya || GUI.tv) {
                                ((GameInputController) ic).focus.widget = ro2;
                                ((GameInputController) ic).focusEnabled = true;
                            }
                        }

                    }
                };
                repair.addListener(clRepair);

                repairLabel = new ClickableLabel(I18N.getGUILabel("gui.label.repair"), skin) {
                    @Override
                    protected void clicked() {

                        // Sends a synthetic event to the same listener as the repair icon, so
                        // label and icon share one confirm state.
                        InputEvent ie = new InputEvent();
                        ie.setTarget(repair);
                        clRepair.clicked(ie, 0, 0);
                    }

                    @Override
                    public Browsable goLeft() {
                        return server;
                    }

                    @Override
                    public Browsable goRight() {
                        return server;
                    }

                    @Override
                    public Browsable goUp() {
                        return optionLabel;
                    }

                    @Override
                    public Browsable goDown() {
                        return user;
                    }
                };

                optionLabel = new ClickableLabel(I18N.getGUILabel("gui.label.options"), skin) {
                    @Override
                    protected void clicked() {

                        // Forwards to the options listener, so the label and the pad icon act the
                        // same.
                        InputEvent ie = new InputEvent();
                        ie.setTarget(options);
                        clOpt.clicked(ie, 0, 0);
                    }

                    @Override
                    public Browsable goLeft() {
                        return rememberLabel;
                    }

                    @Override
                    public Browsable goRight() {
                        return rememberLabel;
                    }

                    @Override
                    public Browsable goUp() {
                        return register;
                    }

                    @Override
                    public Browsable goDown() {
                        return repairLabel;
                    }
                };

                // Both this icon and the server label call nextServer.
                Button iconServer = new Button(new TextureRegionDrawable(new TextureRegion(Client.buttonPlug)), new TextureRegionDrawable(new TextureRegion(Client.buttonPlugBD)));
                iconServer.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        nextServer();
                    }
                });

                // Starts with the server.last value; setUpSplug later replaces it with the
                // bracketed social domain.
                server = new ClickableLabel(Conf.getValue("server.last"), GUI.skin) {

                    @Override
                    public Browsable goUp() {
                        return rememberLabel;
                    }

                    @Override
                    public Browsable goRight() {
                        return repairLabel;
                    }

                    @Override
                    public Browsable goLeft() {
                        return repairLabel;
                    }

                    @Override
                    public Browsable goDown() {
                        return user;
                    }

                    @Override
                    protected void clicked() {
                        nextServer();
                    }
                };

                table.add(rememberLabel);
                table.add(optionLabel);
                table.row();
                table.add(remember);
                table.add(options);
                table.row();
                table.add(server).center();
                table.add(repairLabel).center();
                table.row();
                table.add(iconServer).center();
                table.add(repair).center();
                table.row();

                // Added before the table so it is drawn underneath it.
                background = new BackGround();

                addActor(background);
                addActor(table);

                // On resume, goIn is called at once, and goIn then takes credentials from
                // Client.adUSR and Client.adPASS instead of the fields.
                if (Client.resume) {
                    goIn(login);
                }
            }
        }

        // With servers at indexes 0 and 1, a step from 1 tries index 2, finds no social domain and
        // wraps to 0; setUpSplug then reconfigures the plug and stores the choice.
        private void nextServer() {
            serverIdx++;
            String domain = Conf.getValue("server.social.domain." + serverIdx);
            if (domain == null)
                serverIdx = 0;
            setUpSplug();
        }

        public void goIn(BrowsableButton button) {
            // Prevent double press
            long now = System.currentTimeMillis();
            // Presses within 1000 ms of the last accepted press are dropped; lastAttempt is
            // updated even when validation then fails.
            if (now - lastAttempt < 1000)
                return;
            else
                lastAttempt = now;

            // The resume path skips validation and saving, and clears the flag so later presses
            // validate normally.
            if (Client.resume) {
                password.setText(Client.adPASS);
                user.setText(Client.adUSR);
                Client.resume = false;
            } else {

                //Check password
                if (password.getText().length() < 4 || password.getText().length() > 8) {
                    popup(I18N.getGUILabel("errmsg.password.length"));
                    password.setText("");
                    displayErrMSG();
                    return;
                }
                // The character check applies only to registration.
                if (button == register && Conf.invalidEncodedChar(password.getText())) {
                    popup(I18N.getGUILabel("errmsg.password.char"));
                    password.setText("");
                    displayErrMSG();
                    return;
                }
                // Both values are formatted before saving, so the remembered account holds the
                // formatted text.
                password.format();
                user.format();
                if (remember.isChecked())
                    Conf.setLastAccount(user.getText(), password.getText());
                else
                    Conf.clearLastAccount();
                Conf.save();
            }

            // Registration needs letters and digits only, with optional spaces at either end, so
            // "bob_1" is refused; both buttons then refuse an empty user name. Resumed logins also
            // pass through these checks.
            if (button == register && !user.getText().matches("\\s*[a-zA-Z0-9]+\\s*")) {
                popup(I18N.getGUILabel("errmsg.account.invalid"));
                displayErrMSG();
            } else if (user.getText().length() == 0) {
                popup(I18N.getGUILabel("errmsg.account.length"));
                displayErrMSG();
            } else {
                // Cleared before each connection attempt.
                CharacterHall.initialized = false;
                if (button == register)
                    registerMode = true;
                else
                    registerMode = false;
                // The form stays detached while the splash shows, until render() handles the
                // outcome.
                form.detach(ui);
                addActor(progress);
                // The blocking waits run on their own thread so render() keeps drawing the splash.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The attempt's start time is stored in NetPlug.conlastattempt; after both
                        // tries fail, the error shows only if no later attempt has replaced that
                        // value.
                        long attemptStart = new Date().getTime();
                        NetPlug.conlastattempt = attemptStart;
                        int i = 0;
                        // handler.get throws on a timeout, on an exception from ConnectProcess or
                        // on interruption; each case cancels the task and uses one of the two
                        // tries. Success returns without changing uiState here.
                        while (i < 2) {
                            Future<Void> handler = executor.submit(new ConnectProcess());
                            try {
                                @SuppressWarnings("unused")
                                Void v = handler.get(8, TimeUnit.SECONDS);
                            } catch (Exception e) {
                                handler.cancel(true);
                                Log.log("Connection attempt time out", Level.WARNING);
                                i++;
                                continue;
                            }
                            return;
                        }
                        if (attemptStart == NetPlug.conlastattempt) {
                            popup(I18N.getGUILabel("errmsg.server.ko"));
                            uiState = LoginState.FAIL;
                        }
                    }
                }).start();
            }
        }

        @Override
        public void render() {
            // gamePad is loaded in the mapper's first draw during super.render() below, so this
            // branch adds only one mapper.
            if (Conf.firstLaunch && (GUI.ouya || GUI.tv) && gamePad == null) {
                form.detach(ui);
                ui.addActor(new GamePadMapper());
                background.setVisible(false);
            }

            super.render();

            // Manage server FSM
            if (uiState != LoginState.PENDING)
                switch (uiState) {
                    case FAIL:
                        progress.remove();
                        displayErrMSG();
                        uiState = LoginState.PENDING;
                        break;
                    case SUCCESS:
                        // A registration moves to HALL, a login to HIDDENHALL.
                        if (registerMode)
                            Client.instance.goSpot(Client.Spot.HALL);
                        else
                            Client.instance.goSpot(Client.Spot.HIDDENHALL);

                        uiState = LoginState.PENDING;
                        break;
                    case DISCONNECTED:
                        displayErrMSG();
                        uiState = LoginState.PENDING;
                        break;
                    // A fatal outcome shows a popup that ends the application when it is closed.
                    case FATAL:
                        progress.remove();
                        popUp.show(true);
                        popUp.quitOnClose(true);
                        uiState = LoginState.PENDING;
                        break;
                    default:
                        break;
                }
        }


        // Overlay that prompts for each pad action in turn and records the next key code found in
        // lastKey; hit() returns null so it takes no touch events.
        class GamePadMapper extends Actor {
            /**
             * The order here must match actionMap's indexes and the setIcon calls in draw().
             */
            PadAction[] actions = new PadAction[]{
                    new PadAction("ctrl.left"),
                    new PadAction("ctrl.right"),
                    new PadAction("ctrl.up"),
                    new PadAction("ctrl.down"),

                    new PadAction("ctrl.nextBar"),
                    new PadAction("ctrl.prevBar"),

                    new PadAction("ctrl.nextItem"),
                    new PadAction("ctrl.prevItem"),

                    new PadAction("ctrl.attack"),
                    new PadAction("ctrl.autoSel"),
                    new PadAction("ctrl.recast"),
                    new PadAction("ctrl.chat")
            };

            GlyphLayout layout = new GlyphLayout();

            class PadAction {
                /**
                 * X and Y are fractions of the pad texture's width and height, measured from its
                 * lower-left corner, as drawIcon multiplies them by its size.
                 */
                float X;
                float Y;
                Texture icon;

                String key;
                String label;

                public void setIcon(Texture t, float X, float Y) {
                    this.icon = t;
                    this.X = X;
                    this.Y = Y;
                }

                public PadAction(String i18n) {
                    key = i18n;
                    label = I18N.getGUILabel(i18n);
                }

                public void drawIcon(Batch batch) {
                    // The pad image is centred: a zoom width of 800 and a pad 400 wide give locX
                    // 200, so X = 0.19 places the icon at 76 + 200 = 276.
                    float locX = Client.instance.getZoomWidth() / 2f - gamePad.getWidth() / 2;
                    float locY = Client.instance.getZoomHeight() / 2f - gamePad.getHeight() / 2;

                    batch.draw(icon, gamePad.getWidth() * X + locX, gamePad.getHeight() * Y + locY);
                }
            }

            @Override
            public void draw(Batch batch, float parentAlpha) {
                // First draw loads the textures, places the icons, and sets lastKey to 0 so a key
                // pressed before the mapper appeared is not used.
                if (gamePad == null) {
                    mapMode = true;
                    gamePad = GUI.loadTexture("gpm");
                    padR1Texture = GUI.loadTexture("gpm_r1");
                    padL1Texture = GUI.loadTexture("gpm_l1");
                    padR2Texture = GUI.loadTexture("gpm_r2");
                    padL2Texture = GUI.loadTexture("gpm_l2");
                    circleTexture = GUI.loadTexture("gpm_circle");
                    actions[0].setIcon(circleTexture, 0.19f, 0.38f);
                    actions[1].setIcon(circleTexture, 0.28f, 0.38f);
                    actions[2].setIcon(circleTexture, 0.23f, 0.45f);
                    actions[3].setIcon(circleTexture, 0.23f, 0.30f);
                    actions[5].setIcon(padL2Texture, 0.17f, 0.83f);
                    actions[4].setIcon(padR2Texture, 0.71f, 0.83f);

                    actions[6].setIcon(padR1Texture, 0.7f, 0.76f);
                    actions[7].setIcon(padL1Texture, 0.13f, 0.76f);

                    actions[9].setIcon(circleTexture, 0.74f, 0.38f);
                    actions[11].setIcon(circleTexture, 0.68f, 0.46f);
                    actions[10].setIcon(circleTexture, 0.63f, 0.38f);
                    actions[8].setIcon(circleTexture, 0.68f, 0.30f);

                    lastKey = 0;
                }

                boolean ok = false;

                batch.draw(gamePad, Client.instance.getZoomWidth() / 2f - gamePad.getWidth() / 2, Client.instance.getZoomHeight() / 2f - gamePad.getHeight() / 2);

                // Scans slots in order: if the key is already stored at slot i, slots i onward are
                // cleared and action i is prompted again; otherwise it fills the first empty slot
                // and moves on. With slots 0 to 2 holding 21, 22 and 19, pressing 22 clears slots
                // 1 to 11 and asks for action 1 again.
                if (lastKey != 0) {
                    for (int i = 0; i < actionMap.length; i++)
                        if (actionMap[i] == lastKey) {
                            lastKey = 0;
                            for (int j = i; j < actionMap.length; j++)
                                actionMap[j] = 0;
                            padMapIdx = i;
                            break;
                        } else if (actionMap[i] == 0) {

                            actionMap[i] = lastKey;
                            lastKey = 0;
                            // Only filling the last of the twelve slots ends mapping.
                            if (i + 1 == actionMap.length)
                                ok = true;
                            padMapIdx = i + 1;
                            break;
                        }
                }
                // Until done, the current action's label is drawn centred 50 units below screen
                // centre, together with its icon on the pad.
                if (!ok) {
                    String lbl = actions[padMapIdx].label;
                    layout.setText(GProgress.font, lbl);
                    float len = layout.width;
                    GProgress.font.draw(batch, lbl, Client.instance.getZoomWidth() / 2f - len / 2, Client.instance.getZoomHeight() / 2f - 50);
                    actions[padMapIdx].drawIcon(batch);
                } else {
                    // Each code is saved under the action key plus ".ouya", except that up and
                    // down, and left and right, are saved under each other's key.
                    for (int j = 0; j < actionMap.length; j++) {
                        if (actions[j].key == "ctrl.up")
                            Conf.setCharCode("ctrl.down.ouya", String.valueOf(actionMap[j]));
                        else if (actions[j].key == "ctrl.down")
                            Conf.setCharCode("ctrl.up.ouya", String.valueOf(actionMap[j]));
                        else if (actions[j].key == "ctrl.left")
                            Conf.setCharCode("ctrl.right.ouya", String.valueOf(actionMap[j]));
                        else if (actions[j].key == "ctrl.right")
                            Conf.setCharCode("ctrl.left.ouya", String.valueOf(actionMap[j]));
                        else
                            Conf.setCharCode(actions[j].key + ".ouya", String.valueOf(actionMap[j]));
                    }
                    Conf.save();
                    ic.init();
                    this.remove();
                    form.attach(ui);
                    background.setVisible(true);
                    ((GameInputController) ic).focus.widget = user;
                    mapMode = false;
                }
            }

            @Override
            public Actor hit(float x, float y, boolean touchable) {
                return null;
            }
        }
    };

    GameInputController ic;

    public static String getKeyFile() {
        String keyFile = "keyid_" + gameServId + ".dat";
        return keyFile;
    }

    /**
     * ConnectProcess reads the short key id from this file and the key bytes from getKeyFile().
     */
    public static String getKeyIdFile() {
        String keyIdFile = "key_" + gameServId + ".dat";
        return keyIdFile;
    }

    /**
     * The popup text must already be set through popup(); the input controller gets the popup's
     * close handler before it is shown.
     */
    public void displayErrMSG() {
        ic.closable = popUp.close;
        popUp.show(true);
    }

    public boolean splugInit = false;
    /**
     * Shared by goIn's double-press guard and the popup's onHide.
     */
    long lastAttempt = 0;

    /**
     * Volatile because the connection thread and disconnect() write it while render() on the GL
     * thread reads it.
     */
    public volatile LoginState uiState = LoginState.NONE;

    public LoginSpot(InputMultiplexer im) {
        im.addProcessor(ui);
        ic = new GameInputController();
        InputManager.add(im, ic);
        ((GameInputController) ic).focus.widget = user;
        form.addActor(((GameInputController) ic).focus);
        ui.addActor(((GameInputController) ic).focus);
    }

    /**
     * shutdownNow also interrupts a connection attempt still running.
     */
    public void dispose() {
        ui.dispose();
        executor.shutdownNow();
    }

    public void render() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        ui.render();
    }

    /**
     * Polled; returns the updater's step. The first call starts an updater if none exists, and
     * when the step first reaches 1 the one-time setup runs, guarded by splugInit.
     */
    public float create() throws IOException {

        if (upter == null) {
            upter = new NetUpdater(Client.instance.loading);
            upter.start();
        }
        if (upter.step == 1 && !splugInit) {
            // Input goes back to the client's multiplexer once the update step is reached.
            Gdx.input.setInputProcessor(Client.instance.multiplexer);
            // The start loaded no shadow when the home lacked it; the update has fetched it now.
            if (Anim3D.shadowSingleton == null) {
                try {
                    Anim3D.initAnimCtx();
                } catch (FileNotFoundException e) {
                    Log.log("Unable to setup anim ctx", Level.WARNING);
                }
            }
            // Servers are loaded before the last index is read, so the index refers to the loaded
            // list.
            Conf.loadServers();
            serverIdx = Conf.getLastServer();

            setUpSplug();
            splugInit = true;
        }
        return upter.step;
    }

    /**
     * Reads the social and game domain and port for the current index, e.g. index 1 reads
     * server.social.domain.1, then stores the index as the last server and shows the domain in
     * brackets.
     */
    private void setUpSplug() {
        SPLUG.initPlug(Conf.getValue("server.social.domain.", serverIdx), Conf.getValueAsInt("server.social.port.", serverIdx)
                , Conf.getValue("server.game.domain.", serverIdx), Conf.getValueAsInt("server.game.port.", serverIdx));
        Conf.setLastServer(serverIdx);
        server.setText("[ " + Conf.getValue("server.social.domain." + serverIdx) + " ]");

    }

    @Override
    public void disconnected() {

    }

    public void enter(long checkStr) throws IOException {
        CryptoEngine crypto = new CryptoEngine();

        // The password is taken as latin1 bytes.
        byte[] pass = password.getText().getBytes("latin1");

        Client.instance.pass = new String(password.getText().getBytes("latin1"), Charset.forName("latin1"));
        Client.instance.account.password = pass;
        // The peer state becomes READY before the message is sent.
        Client.instance.state.value = PeerChannel.PeerState.State.READY;
        Client.instance.user = user.getText();

        MsgBuffer<Client> buff;
        // Registration encodes the password with the client key and sends it with the returned
        // checksum; login derives a number from the password and checkStr, encodes that instead
        // and sends only the result.
        if (registerMode) {
            int chksum = crypto.encode(pass, Client.instance.getKey());
            pass = crypto.out;
            buff = Client.instance.getMsgBuffer();
            Client2ServerEncoder.instance.register(buff.buffer, user.getText(), pass, chksum);
            Client.instance.sendMsg(buff);
        } else {

            long passNum = CryptoEngine.getPassNum(pass, checkStr);
            buff = Client.instance.getMsgBuffer();
            crypto.encode(CryptoEngine.passNum2Bytes(passNum), Client.instance.key);
            Client2ServerEncoder.instance.authenticate(buff.buffer, user.getText(), crypto.out);
            Client.instance.sendMsg(buff);
        }
    }

    /**
     * Only stores the text; displayErrMSG or the FATAL case in render() shows it.
     */
    public void popup(String s) {
        popUp.txt = s;
    }

    public void disconnect() {
        // Switch uiState only if not already failed and the screen has been set up
        if (uiState != LoginState.FAIL && uiState != LoginState.NONE) {
            uiState = LoginState.FAIL;
            popUp.quitOnClose(true);
            popup(I18N.getGUILabel("errmsg.disconnected"));
        }
    }

    public GUI getGUI() {
        return ui;
    }

    @Override
    public GUI getUI() {
        return ui;
    }

    @Override
    public GameInputController getIC() {
        return ic;
    }

    @Override
    public void checkAlive(long time) {

    }

    public GameInputController getKeyCtrler() {
        return ic;
    }

    /**
     * Splash image behind the form, centred horizontally and raised by dividing its height by
     * 2.25: a zoom height of 600 and an image 450 tall give 300 - 200 = 100.
     */
    class BackGround extends Actor {
        Texture bg;
        int w, h;

        public BackGround() {
            if (GUI.isWR())
                bg = new Texture(Gdx.files.getFileHandle("ui/splash.wr.png", Files.FileType.Internal));
            else
                bg = new Texture(Gdx.files.getFileHandle("ui/splash.hd.png", Files.FileType.Internal));
            w = (int) Client.instance.getZoomWidth() / 2 - bg.getWidth() / 2;
            h = (int) (Client.instance.getZoomHeight() / 2f - bg.getHeight() / 2.25f);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Dimmed to half alpha while the popup is shown.
            if (popUp.show)
                batch.setColor(1f, 1f, 1f, 0.5f);
            batch.draw(bg, w, h);
        }

        @Override
        public Actor hit(float x, float y, boolean touchable) {
            // Returning null lets clicks pass to the table.
            return null;
        }

        public void dispose() {
            bg.dispose();
        }
    }

    /**
     * NONE lasts until create() builds the form; render() brings every other value back to PENDING
     * after handling it.
     */
    public enum LoginState {
        NONE, PENDING, FAIL, FATAL, SUCCESS, DISCONNECTED
    }

    /**
     * Connects, resolves the game host's IP into gameServId, then sends a handshake with the
     * stored key id and key when the id file exists, or with id 0 otherwise. Errors are printed
     * and rethrown so handler.get fails and goIn counts a try.
     */
    class ConnectProcess implements Callable<Void> {
        public Void call() throws Exception {
            try {
                Client.instance.connect();
                String ip = String.valueOf(InetAddress.getByName(SPLUG.GAME_SERV).getHostAddress());

                gameServId = ip;
                String keyIdFile = getKeyIdFile();
                if (CE.getAssetFileHandle(keyIdFile).exists()) {
                    short keyId = Short.valueOf(CE.getAssetFileHandle(keyIdFile).readString());
                    Client.instance.setKey(CE.getAssetFileHandle(getKeyFile()).readBytes());
                    MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
                    Client2ServerEncoder.instance.handshake(msg.buffer, keyId);
                    Client.instance.sendMsg(msg);
                } else {
                    MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
                    Client2ServerEncoder.instance.handshake(msg.buffer, (short) 0);
                    Client.instance.sendMsg(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            return null;
        }
    }

}
