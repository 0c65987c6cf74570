/*
 * Answers whether one answer option of a lesson is reachable, and remembers only the most recent
 * answer. A repeated query with the same session and config objects, the same key and an unchanged
 * records version returns the stored result without rebuilding the steps.
 */
package com.bravavia.zanzan.ui;

import java.util.List;

import org.json.JSONObject;

/**
 * 按「套路 ID + 关卡 ID + 选项 ID + 年龄档」与存档版本号缓存选项是否可达的结论,
 * 在 ForestLearningStore 的类锁下读写。
 */
public final class ChoiceStateCache {
   public MiCatalog session;
   public ForestLearningStore config;
   public String lastKey = "";
   public long lastVersion = -1L;
   public boolean lastResult;

   public boolean checkOption(MiCatalog session, ForestLearningStore config, String opID, String lessonID, String answerID, int ageTier) {
      // A null session or config, or an ageTier outside AgeGroups.ageKeys, returns false and
      // leaves the cache untouched.
      if (session != null && config != null && ageTier >= 0 && ageTier < AgeGroups.ageKeys.length) {
         String key = opID + '|' + lessonID + '|' + answerID + '|' + ageTier;
         synchronized(ForestLearningStore.class) {
            long version = config.records.version.get();
            if (this.session == session && this.config == config && this.lastKey.equals(key) && this.lastVersion == version) {
               return this.lastResult;
            } else {
               boolean result = false;
               List<ChapterStates.StepItem> byID = ChapterStates.buildSteps(session, config, opID, ageTier);
               int idx = ChapterStates.indexOfId(byID, lessonID);
               // The option is searched only when the lesson is in the step list and available;
               // otherwise false is cached.
               if (idx >= 0 && byID.get(idx).available) {
                  List<JSONObject> lessons = session.lessonsFor(lessonID, ageTier);

                  for(int j = 0; j < lessons.size(); ++j) {
                     // The first lesson whose id matches decides the result.
                     if (answerID.equals(lessons.get(j).optString("id"))) {
                        result = AgeGroups.isReachable(config, lessons, j);
                        break;
                     }
                  }
               }

               this.session = session;
               this.config = config;
               this.lastKey = key;
               this.lastVersion = version;
               this.lastResult = result;
               return result;
            }
         }
      } else {
         return false;
      }
   }
}
