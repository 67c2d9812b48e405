/*
 * Reports four game milestones as events through SelveDexRm.postAbxEvent: tutorial completion,
 * level achieved, character created and stage cleared. Each milestone has a no-argument form that
 * passes null to its one-argument form. That form returns at once when SelveDexRm reports it is
 * disabled and swaps a null property object for an empty one. It then sends the object's JSON
 * after CommonUtils.parseValueWithDataType with FixType.PREFIX, under a fixed event name. No state
 * is kept between calls.
 */
package com.igaworks.v2.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

public class AbxGame {

    public static void tutorialComplete(){
        tutorialComplete(null);
    }

    public static void tutorialComplete(SelveDexRm.GameProperties.TutorialComplete tutorialComplete) {
        // Checked first, so a disabled SDK neither logs nor builds a payload.
        if (SelveDexRm.isSelvedexDisabled()) return;

        // A null argument still sends the event, carrying only the empty property set's JSON, so
        // callers may leave properties out.
        if(tutorialComplete == null) {
            AbxLog.i("tutorialComplete: tutorialComplete parameter is null >> Auto change null to empty TutorialComplete", true);
            tutorialComplete = new SelveDexRm.GameProperties.TutorialComplete();
        }
        // The event name string is fixed per method and is what the server receives, so it must
        // not drift from the other platforms' names.
        SelveDexRm.postAbxEvent("tutorial_completed",  CommonUtils.parseValueWithDataType(tutorialComplete.toJSONObject(), CommonUtils.FixType.PREFIX));
    }

    public static void levelAchieved(){
        levelAchieved(null);
    }

    public static void levelAchieved(SelveDexRm.GameProperties.LevelAchieved levelAchieved) {
        if (SelveDexRm.isSelvedexDisabled()) return;

        if(levelAchieved == null) {
            AbxLog.i("levelAchieved: levelAchieved parameter is null >> Auto change null to empty LevelAchieved", true);
            levelAchieved = new SelveDexRm.GameProperties.LevelAchieved();
        }
        SelveDexRm.postAbxEvent("level_achieved", CommonUtils.parseValueWithDataType(levelAchieved.toJSONObject(), CommonUtils.FixType.PREFIX));

    }

    public static void characterCreated() {
        characterCreated(null);
    }

    public static void characterCreated(SelveDexRm.GameProperties.CharacterCreated characterCreated) {

        if (SelveDexRm.isSelvedexDisabled()) return;

        if(characterCreated == null) {
            AbxLog.i("characterCreated: characterCreated parameter is null >> Auto change null to empty CharacterCreated", true);
            characterCreated = new SelveDexRm.GameProperties.CharacterCreated();
        }
        SelveDexRm.postAbxEvent("character_created", CommonUtils.parseValueWithDataType(characterCreated.toJSONObject(), CommonUtils.FixType.PREFIX));
    }

    public static void stageCleared() {
        stageCleared(null);
    }

    public static void stageCleared(SelveDexRm.GameProperties.StageCleared stageCleared) {
        if (SelveDexRm.isSelvedexDisabled()) return;

        if(stageCleared == null) {
            AbxLog.i("stageCleared: stageCleared parameter is null >> Auto change null to empty StageCleared", true);
            stageCleared = new SelveDexRm.GameProperties.StageCleared();
        }
        SelveDexRm.postAbxEvent("stage_cleared", CommonUtils.parseValueWithDataType(stageCleared.toJSONObject(), CommonUtils.FixType.PREFIX));
    }
}
