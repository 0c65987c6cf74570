/*
 * Builds one game screen from a family key: the constructor creates the content view for that key,
 * passing each one the same config, state and host, and stores one or two of that view's methods
 * as runnable hooks. The content fills this frame, and GamePanelLayout.refresh is then called with
 * the family, the config and the two callbacks passed in. Callers trigger the hooks through
 * runPrimaryAction and runSecondaryAction, and every detach from the window fires the primary
 * hook. An unrecognized key throws before any child is added.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Holds the one content view added in the constructor; apart from the two hooks below it keeps no
 * game state of its own.
 */
public final class GameFamilyView extends FrameLayout {
    /**
     * Field initializers run after super(context) and before the constructor body, so the
     * assignments in the switch replace this no-op rather than the reverse.
     */
    public Runnable primaryAction = () -> {
    };
    /**
     * Stays a no-op for families whose case binds no secondary hook, such as construction, maker,
     * routes or sorting, so runSecondaryAction is then harmless to call.
     */
    public Runnable secondaryAction = () -> {
    };

    /**
     * setPaused goes only to GamePanelLayout.refresh; requestCompletion goes there too, and the
     * discovery family also receives it as its exit action.
     */
    public GameFamilyView(Context context,
                          String family,
                          JSONObject config,
                          JSONObject state,
                          GameSaver.SortGameHost host,
                          Runnable setPaused,
                          Runnable requestCompletion) {
        super(context);
        LinearLayout content;
        // The key must match a case exactly, since String switches compare with equals and are
        // case-sensitive, and a null family throws NullPointerException here. Every branch either
        // assigns content or throws, which the compiler needs for the addView below, and so every
        // view type created here has to be a LinearLayout.
        switch (family) {
            case "biolab":
                BioLabGameView biolab = new BioLabGameView(context, config, state, host);
                content = biolab;
                primaryAction = biolab::suspendGame;
                secondaryAction = biolab::unpause;
                break;
            case "companion":
                CompanionWorkshopView companion = new CompanionWorkshopView(context, config, state, host);
                content = companion;
                primaryAction = companion::stop;
                secondaryAction = companion::resume;
                break;
            case "construction":
                ConstructionWorkshopView construction = new ConstructionWorkshopView(context, config, state, host);
                content = construction;
                primaryAction = construction::stopActivity;
                break;
            case "maker":
                MakerWorkshopView maker = new MakerWorkshopView(context, config, state, host);
                content = maker;
                primaryAction = maker::stopMaker;
                break;
            case "studio":
                StudioWorkshopView studio = new StudioWorkshopView(context, config, state, host);
                content = studio;
                primaryAction = studio::clearFeedback;
                break;
            case "playlab":
                PlayLabWorkshopView play = new PlayLabWorkshopView(context, config, state, host);
                content = play;
                primaryAction = play::refreshAll;
                break;
            case "field":
                FieldWorkshopView field = new FieldWorkshopView(context, config, state, host);
                content = field;
                primaryAction = field::pause;
                secondaryAction = field::resume;
                break;
            case "ensemble":
                EnsembleWorkshopView ensemble = new EnsembleWorkshopView(context, config, state, host);
                content = ensemble;
                primaryAction = ensemble::stop;
                break;
            case "garden":
                GardenGameView garden = new GardenGameView(context, config, state, host);
                content = garden;
                primaryAction = garden::pause;
                secondaryAction = garden::resume;
                break;
            case "sketch":
                SketchWorkshopView sketch = new SketchWorkshopView(context, config, state, host);
                content = sketch;
                primaryAction = sketch::suspend;
                secondaryAction = sketch::resumeInput;
                break;
            case "booklab":
                BookLabView book = new BookLabView(context, config, state, host);
                content = book;
                primaryAction = book::destroy;
                secondaryAction = book::resume;
                break;
            case "storylab":
                StoryWorkshopView story = new StoryWorkshopView(context, config, state, host);
                content = story;
                primaryAction = story::suspend;
                secondaryAction = story::resumeSession;
                break;
            case "musiclab":
                MusicLabGameView music = new MusicLabGameView(context, config, state, host);
                content = music;
                primaryAction = music::pausePlayback;
                secondaryAction = music::resumePlayback;
                break;
            case "naturelab":
                GameExperienceView nature = new GameExperienceView(context, config, state, host);
                content = nature;
                primaryAction = nature::endSession;
                secondaryAction = nature::resumeIfActive;
                break;
            case "sociallab":
                TranslationValidator socialLab = new TranslationValidator(context, config, state, host);
                content = socialLab;
                primaryAction = socialLab::pause;
                secondaryAction = socialLab::resume;
                break;
            case "selflab":
                SelfLabWorkshopView self = new SelfLabWorkshopView(context, config, state, host);
                content = self;
                primaryAction = self::stop;
                secondaryAction = self::onLive;
                break;
            case "workshops":
                PatternWorkshopView workshop = new PatternWorkshopView(context, config, state, host);
                content = workshop;
                primaryAction = workshop::pauseViews;
                break;
            case "bodylab":
                BodyLabGameView body = new BodyLabGameView(context, config, state, host);
                content = body;
                primaryAction = body::pause;
                secondaryAction = body::resume;
                break;
            case "wordlab":
                WordWorkshopView word = new WordWorkshopView(context, config, state, host);
                content = word;
                primaryAction = word::pause;
                secondaryAction = word::resume;
                break;
            case "scene":
                WorkshopGameView scene = new WorkshopGameView(context, config, state, host);
                content = scene;
                primaryAction = scene::stopSpeech;
                break;
            case "sensorylab":
                ExperienceView sensory = new ExperienceView(context, config, state, host);
                content = sensory;
                primaryAction = sensory::pauseAll;
                secondaryAction = sensory::resumeIfFocused;
                break;
            case "manipulation":
                ManipulationGameView manipulation = new ManipulationGameView(context, config, state, host);
                content = manipulation;
                primaryAction = manipulation::stop;
                secondaryAction = manipulation::onWindowVisible;
                break;
            case "routes":
                RouteGameView routes = new RouteGameView(context, config, state, host);
                content = routes;
                primaryAction = routes::shutdown;
                break;
            case "discovery":
                // Discovery is the only family whose constructor takes an extra flag, here true,
                // and the only one given requestCompletion directly, through setExitAction.
                DiscoveryView discovery = new DiscoveryView(context, config, state, host, true);
                content = discovery;
                primaryAction = discovery::stopTrial;
                discovery.setExitAction(requestCompletion);
                break;
            case "sorting":
                GameSaver sortGameView = new GameSaver(context, config, state, host);
                content = sortGameView;
                primaryAction = sortGameView::cancelAll;
                break;
            default:
                // Reached for any unlisted key, including differently cased spellings;
                // super(context) has already run, but no child has been added and no refresh has
                // happened.
                throw new IllegalArgumentException("Unsupported independent game family: " + family);
        }
        // MATCH_PARENT in both directions gives the content the frame's full size; LayoutParams
        // resolves to FrameLayout.LayoutParams because this class extends FrameLayout.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Called after addView, so the content is already a child of this frame when the refresh
        // runs.
        GamePanelLayout.refresh(this, family, config, setPaused, requestCompletion);
    }

    /**
     * Runs whichever hook the constructor bound; it is public so callers can invoke it directly as
     * well as through a detach.
     */
    public void runPrimaryAction() {
        primaryAction.run();
    }

    /**
     * For families whose case binds no secondary hook, this does nothing.
     */
    public void runSecondaryAction() {
        secondaryAction.run();
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs on every detach and before super; nothing in this class runs the secondary hook
        // when the view is attached again, so that is left to callers.
        runPrimaryAction();
        super.onDetachedFromWindow();
    }
}
