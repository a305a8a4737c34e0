package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.ArrayList;

/**
 * Scheduling state of one card.
 */
public class Card {

    public String answerHist;

    private static ArrayList<Integer> GENDER_COLORS;

    public int currInt;
    public int prevInt;
    public int currDiff;
    public int prevDiff;

    public int lastGrade;
    public int dayLastReview;
    public int dayNextReview;
    public int dayCommitted;
    public int dayMatured;
    public int dayEstablished;
    public int isInStudy;

    public int recalls;
    public int lapses;
    public long randomStudy;

    /**
     * These toggles are shared by all cards and bumped on every commit, so their parity alternates
     * across cards, not per card.
     */
    public static int sToggle1stReview;
    public static int sToggle2ndReview;

    private String codeGenderColor(String[] ruleArray, String caption, boolean inv) {
        caption = caption.replace("<br>", "\n");
        caption = caption.trim();
        String[] lines = caption.split("\n", -1);
        String[] outputLines = lines.clone();
        // Cloned so overriding entries leaves the shared constant arrays as they are.
        String[] rgb = (inv ?Constants.CG_COLORS_NIGHT :Constants.CG_COLORS_DAY).clone();

        for (int i=0; i<rgb.length; i++) {
            int maxLenOfItem = Settings.getGenderColorIdx(i);
            if (maxLenOfItem >= 0) {
                // zero-padded to six hex digits
                String hexColor = "000000" + Integer.toHexString(GENDER_COLORS.get(maxLenOfItem + (inv ? MemoColorPicker.HSV_COLORS_OFFSET : 0)));
                // toHexString drops leading zeros and keeps alpha: 0xFF336699 gives "ff336699" and
                // keeps "336699"; 0xFF gives "000000ff" and keeps "0000ff".
                rgb[i] = hexColor.substring(hexColor.length() - 6);
            }
        }
        // Rule k uses colorStartTag[k], so ruleArray may have at most three entries.
        String[] colorStartTag = new String[]{"<span style=\"color:#xxx\">".replace("xxx", rgb[0]),
                      "<span style=\"color:#xxx\">".replace("xxx", rgb[1]),
                      "<span style=\"color:#xxx\">".replace("xxx", rgb[2])};
        boolean somethingChanged = false;
        for (int j=0; j<lines.length; j++) {
            for (int k=0; k<ruleArray.length; k++) {
              String[] matcherArray = ruleArray[k].split(",", -1);
              for (int l=0; l<matcherArray.length; l++) {
                if (matcherArray[l].length() > 0) {
                    // a leading '.' matches the start of the line, otherwise anywhere in it
                    if (matcherArray[l].charAt(0) == '.') {
                        if (lines[j].startsWith(matcherArray[l].substring(1))) {
                            somethingChanged = true;
                            // Prefix matches wrap the already wrapped line, so several matching
                            // rules nest spans.
                            outputLines[j] = colorStartTag[k] + outputLines[j] + "</span>";
                        }
                    } else if (lines[j].contains(matcherArray[l])) {
                        somethingChanged = true;
                        // Substring matches wrap the raw line, replacing any wrapping from earlier
                        // rules on that line.
                        outputLines[j] = colorStartTag[k] + lines[j] + "</span>";
                    }
                }
              }
            }
        }
        // With no match the trimmed caption comes back with "\n" where "<br>" was.
        return somethingChanged ? Tools.concatStrings(outputLines, "<br>") : caption;
    }

    public String getFormattedCaption(boolean show) {
        return show ? "Front Side" : "Back Side";
    }

    public static int setBackground(ViewGroup parentView, CardNode currNode, WebView cardView, int position, boolean invertedTheme) {
        // Side effect: the global card background setting follows this node's theme color.
        Settings.sCardViewBackground = currNode.getThemeColor();
        Integer cardViewBackgroundColor = _ItemListPage.sThemeColorValues.get(Settings.sCardViewBackground);
        Tools.initColorScheme(parentView.getContext());
        try {
            if (cardViewBackgroundColor == null) {
                Alerts.oneButton(parentView.getContext(),
                        "Card background color invalid.\n\nPlease go to stack configurator to set the color.");
                // Thrown to reach handleException below; the null color then falls back to the
                // black drawable and a returned 0.
                throw new Exception("Invalid card BG color");
            }
            if (invertedTheme) {
                // darken each channel to 192/255
                cardViewBackgroundColor = Color.argb(255, ((cardViewBackgroundColor.intValue() >>> 16) & 255) * 192 / 255, ((cardViewBackgroundColor.intValue() >>> 8) & 255) * 192 / 255, (cardViewBackgroundColor.intValue() & 255) * 192 / 255);
            }
        } catch (Exception e) {
            Tools.handleException(parentView.getContext(), null, e, "themeColor: " + currNode.getThemeColor(), false);
        }
        int tempCardBackground = cardViewBackgroundColor != null ? cardViewBackgroundColor : 0;
        cardView.setBackgroundColor(Color.TRANSPARENT);
        if (cardViewBackgroundColor == null) {
            cardView.setBackgroundResource(R.drawable.black);
        } else if (!invertedTheme) {
            switch (position) {
                case 0:
                    cardView.setBackgroundResource(R.drawable.card_boundary);
                    break;
                case 1:
                    cardView.setBackgroundResource(R.drawable.card_boundary_front);
                    break;
                case 2:
                    cardView.setBackgroundResource(R.drawable.card_boundary_small);
                    break;
                case 3:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top);
                    break;
                case 4:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_bottom);
                    break;
                case 5:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top);
                    break;
            }
        } else {
            // The inverted theme has no case for position 5; unmatched positions keep only the
            // transparent color.
            switch (position) {
                case 0:
                    cardView.setBackgroundResource(R.drawable.card_boundary);
                    break;
                case 1:
                    cardView.setBackgroundResource(R.drawable.card_boundary_front_inv);
                    break;
                case 2:
                    cardView.setBackgroundResource(R.drawable.card_boundary_small);
                    break;
                case 3:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top_inv);
                    break;
                case 4:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_bottom_inv);
                    break;
            }
        }
        if (parentView != null) {
            parentView.setBackgroundColor(tempCardBackground);
        }
        return tempCardBackground;
    }

    /**
     * Preview only: no commit, today as the day, commit interval -1 and no think time.
     */
    public int getNextInterval(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep) {
        return getNextInterval(context, currNode, grade, tempStudy, longLearningStep, false, CardDatabase.getTodayAsDay(), -1, -1L);
    }

    /**
     * Computes the next interval for grade; with commit it also updates card, node and tracked
     * statistics.
     */
    public int getNextInterval(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep, boolean commit, int today, int commitInterval, long totalTime) {

        int penaltyPoints;
        int optimalInterval = commitInterval;
        int divider;

        penaltyPoints = currDiff;
        // In study, the review formula is used only once the due day is close: with dayNextReview
        // 100 and currInt 30 the cut-off is 97, so day 96 still takes the study path. A negative
        // dayNextReview always does.
        if (isInStudy != 0 && (dayNextReview < 0 || today < ((double)dayNextReview - Math.max(1.0, (double)currInt * 0.1)))) {
            return getNextIntervalInStudy(context, currNode, grade, tempStudy, longLearningStep, commit, today, commitInterval, totalTime);
        }

        if (grade != 0) {
            switch (grade) {
                case 2:
                    penaltyPoints += 7;
                    break;
                case 3:
                    penaltyPoints += 16;
                    break;
                case 4:
                    penaltyPoints += 27;
                    break;
                case 5:
                    penaltyPoints += 40;
                    break;
                case 6:
                    penaltyPoints = currDiff;
                    if (penaltyPoints == -1 || recalls + lapses == 0) {
                        penaltyPoints = 40;
                    }
                    break;
                case 9:
                    penaltyPoints += 12;
                    break;
                case 10:
                    penaltyPoints += -10;
                    break;
            }
        } else {
            penaltyPoints += -5;
        }
        // Penalty is clamped to 0..100; an early review gives delay 0 and lateness counts at most
        // 100 days.
        penaltyPoints = Math.min(100, Math.max(0, penaltyPoints));
        int delay = Math.min(Math.max(0, today - dayNextReview), 100);
        boolean learnedLongTime = currNode.getFirstIntervals() > 6;
        if (grade != 9 && grade != 10) {
            if (grade == 6) {
                // Gives 1 or 2 days, one more when first intervals exceed 6, alternating with the
                // parity of sToggle1stReview.
                optimalInterval = (sToggle1stReview & 1) + ((learnedLongTime ?1 :0) + 1);
            } else if (grade > 2) {
                // Only grade 3 gets a forget interval: currInt 100 gives 10 with sForgetDivider 0
                // and 25 with divider 4, capped by sMaxForgetInterval. Grades 4 and 5 get 0.
                int forgetInterval = grade == 3 ?Math.min(Settings.sForgetDivider == 0 ?(int) Math.round(Math.sqrt(currInt)) : currInt / Settings.sForgetDivider, Settings.sMaxForgetInterval) : 0;
                if (forgetInterval > currNode.getFirstIntervals() + 3) {
                    // Grade 11 marks a lapse that still keeps a positive interval.
                    grade = 11;
                    optimalInterval = forgetInterval;
                } else {
                    optimalInterval = 0;
                }
            } else {
                // With an interval mod of 100, a penalty of 100 gives 1.3 and a penalty of 0 gives
                // 3.3.
                float forgetMultiplier = (((100 - penaltyPoints) * 0.02f) + 1.3f) * ((float)currNode.getIntervalMod()) / 100.0f;
                if (grade == 0) {
                    forgetMultiplier *= ((float)currNode.getEasyBonus()) / 105.0f;
                }
                // Only the low 12 bits of randomStudy are used, giving a factor from 0.9 (bits 0)
                // to 1.1 (bits 4095).
                float randomStudyFactor = ((((float) (randomStudy & 4095)) * 0.2f) / 4095.0f) + 0.9f;
                float intervalFactor = forgetMultiplier * randomStudyFactor;
                // Grade 0 adds a day, grade 2 takes one off, grade 1 adds nothing.
                int responseOffset2 = grade == 0 ? 1 : 0;
                if (grade == 2) {
                    responseOffset2 = -1;
                }
                int shortLimit = (learnedLongTime ? 1 : 0) + 2;
                if (currInt <= shortLimit) {
                    optimalInterval = responseOffset2 + currNode.getFirstIntervals() + ((currNode.getFirstIntervals() >= 5 ? sToggle2ndReview & 1 : 0));
                } else if (prevInt < 1 && currInt <= 9) {
                    optimalInterval = (currInt - 2) + currNode.getFirstIntervals() + responseOffset2 + ((currNode.getFirstIntervals() > 5 ? sToggle2ndReview & 1 : 0));
                } else if (prevInt >= 1 && prevInt <= shortLimit && currInt <= 10) {
                    optimalInterval = (int) ((currInt + delay / 4) * intervalFactor) + responseOffset2;
                } else {
                    if (grade == 0) {
                        divider = 1;
                    } else if (grade == 1) {
                        divider = 2;
                    } else if (grade == 2) {
                        divider = 3;
                    } else if (grade == 9) {
                        divider = 4;
                    } else {
                        divider = 1;
                    }
                    optimalInterval = (int) ((currInt + delay / divider) * intervalFactor) + responseOffset2;
                    if (grade != 0) {
                        if (grade == 1) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 19 / 20);
                        } else if (grade == 2) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 18 / 20);
                        } else if (grade == 9) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 15 / 20);
                        } else if (grade == 10) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval);
                        }
                    } else {
                        optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval);
                    }
                }
            }
        }

        if (commit) {
            Settings.changeLastLearnTime(currNode);
            if (grade < 6 || grade == 9 || grade == 10 || grade == 11) {
                // prevInt must take the old currInt before the maturity checks below compare
                // against it and before currInt is overwritten.
                prevDiff = currDiff;
                prevInt = currInt;
                dayLastReview = today;
                if (grade == 2 || grade == 3 || grade == 9 || grade == 11) {
                    if (isInStudy == 0) {
                        if (Settings.sDelayedRepeatMode == 0) {
                            currNode.changeToStudyBy(1);
                        } else {
                            currNode.changeDelayedBy(1);
                        }
                    } else if (Settings.sDelayedRepeatMode != 0) {
                        currNode.changeToStudyBy(-1);
                        currNode.changeDelayedBy(1);
                    }
                }
                currNode.changeToReviewBy(-1);
                Settings.incTrackedValue(context, grade == 3 || grade == 11 ? 10 : 9, 1, true);
                if (optimalInterval >= 20 && prevInt < 20) {
                    // Maturity sign: a positive day when the interval reaches 20, -today when it
                    // falls below 5, -10000 - today on a lapse.
                    dayMatured = today;
                    Settings.incTrackedValue(context, 6, 1, false);
                } else if (optimalInterval < 5 && prevInt >= 20) {
                    dayMatured = -today;
                } else if (grade == 3 || (grade == 11 && optimalInterval < 20 && prevInt >= 20)) {
                    dayMatured = -10000 - today;
                }
                if (optimalInterval >= 200 && prevInt < 200) {
                    dayEstablished = today;
                    Settings.incTrackedValue(context, 7, 1, false);
                } else if (optimalInterval > 20 && optimalInterval < 200 && prevInt >= 200) {
                    dayEstablished = -today;
                }
                if (optimalInterval >= 1000 && prevInt < 1000) {
                    dayEstablished = today;
                    Settings.incTrackedValue(context, 8, 1, false);
                }
            }
            currInt = optimalInterval;
            currDiff = penaltyPoints;
            sToggle1stReview++;
            sToggle2ndReview++;
            // The new value is at most 2^28; the review path reads bits 0-11, the study path bit
            // 0.
            randomStudy = Math.round(Math.random() * 268435456.0d);
            if (grade > 2 && grade != 9 && grade != 10) {
                if (grade <= 5 || grade == 11) {
                    lapses++;
                }
            } else {
                recalls++;
            }
            // The counters are reset after being incremented, so the first committed grade counts
            // as neither a recall nor a lapse.
            if (dayCommitted == -1) {
                dayCommitted = today;
                recalls = 0;
                lapses = 0;
            }
            // The time stamp bits survive into the new study state.
            int timeStampValue = (isInStudy >> 6) & 7;
            if ((grade > 1 && grade < 6) || grade == 9 || grade == 11) {
                if (Settings.sDelayedRepeatMode != 0) {
                    // Lapsed cards restart at step 6 in delayed repeat mode, otherwise at step 5.
                    isInStudy = (appendNextTime() << 14) + 6 + (timeStampValue << 6);
                } else {
                    isInStudy = (timeStampValue << 6) + 5;
                }
            } else if (grade == 6) {
                Alerts.oneButton(context, "getNextInterval: shouldn't happen: (rating == 6)");
            }
            if (optimalInterval > 0) {
                dayNextReview = today + optimalInterval;
                validateReviewSpacing();
            } else {
                // Without a positive interval the card gets no due day, and -1 sends the next call
                // into the study path.
                dayNextReview = -1;
            }
            addGrade(grade, today, totalTime);
        }
        return optimalInterval;
    }

    public void addGrade(int grade, int today, long totalTime) {
        // answerHist must not be null; entries are separated by ";".
        if (!answerHist.equals("")) {
            answerHist = answerHist + ";";
        }
        lastGrade = grade;
        // time rounded up to quarter hours, keeping the digits after the leading one
        String str = String.valueOf((int) Math.ceil(CardDatabase.getTime() * 24.0d * 4.0d) / 96.0f) + "000";
        // With a time of 0.3, ceil(28.8) is 29 and 29/96 prints as 0.30208334, so the day is
        // followed by ".30".
        answerHist = answerHist + makeAnswerHistReview(grade, currInt, today + str.substring(1, 4), totalTime);
    }

    public static String makeAnswerHistReview(int i, int i2, String time, long thinkTime) {
        // Grade indexes RATING_LABELS, which needs entries up to 11. Think time in ms rounds to
        // seconds: 1499 gives 1, 1500 gives 2.
        return Constants.RATING_LABELS[i] + "/" + i2 + "/" + time + "/" + ((thinkTime + 500) / 1000);
    }

    /**
     * A higher sDelayedRepeatMode puts more delayed steps before the last one; step 0 is never
     * last, steps 1, 7 and unknown ids always are.
     */
    public boolean getIsLastDelayedStep(Context context, int step) {
        switch (step) {
            case 0:
                return false;
            case 2:
                return Settings.sDelayedRepeatMode <= 3;
            case 3:
                return Settings.sDelayedRepeatMode <= 2;
            case 4:
                return Settings.sDelayedRepeatMode <= 1;
            case 5:
            case 6:
                return Settings.sDelayedRepeatMode == 0;
            default:
                return true;
        }
    }

    /**
     * True only when the step matches the delayed repeat mode and the card has currInt of at least
     * 3.
     */
    public boolean getIsSemiLastDelayedStep(Context context, int step, boolean hasMinQuality) {
        boolean result = true;
        switch (step) {
            case 0:
                Alerts.oneButton(context, "getIsSemiLastStep: shouldn't happen: IS_NONE");
                return hasMinQuality;
            case 1:
            case 2:
            case 7:
                return false;
            case 3:
                if (Settings.sDelayedRepeatMode != 3) {
                    result = false;
                }
                break;
            case 4:
                if (Settings.sDelayedRepeatMode != 2) {
                    result = false;
                }
                break;
            case 5:
                if (Settings.sDelayedRepeatMode != 1) {
                    result = false;
                }
                break;
            case 6:
                if (Settings.sDelayedRepeatMode != 1) {
                    result = false;
                }
                break;
            default:
                return hasMinQuality;
        }
        return result & hasMinQuality;
    }

    public int getNextIntervalInStudy(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep, boolean commit, int today, int commitInterval, long totalTime) {
        int nextInterval = currInt;
        int studyState = isInStudy;
        // isInStudy packs the study state: bits 0-2 hold the step id, bits 3-5 the repeat count,
        // bits 6-8 a time stamp value, 512 marks cram mode, 1024 marks a card to suspend, and
        // appendNextTime() sits from bit 14 up.
        int currStepId = studyState & 7;
        int repeatCount = (studyState >> 3) & 7;
        int timeStampValue = ((studyState >>> 6) & 7) << 6;
        boolean cramMode = inCramMode();
        boolean suspendThisCard = (isInStudy & 1024) != 0;
        int suspendScore = suspendThisCard ? 1024 : 0;
        boolean hasMinQuality = currInt >= 3;
        // Cram mode never reaches a last or semi-last step; grade 6 always counts as last.
        boolean isLastStep = getIsLastDelayedStep(context, currStepId) && !cramMode;
        boolean isSemiLastStep = getIsSemiLastDelayedStep(context, currStepId, hasMinQuality) && !cramMode;
        isLastStep = isLastStep | grade == 6;
        int learnedLongTime = currNode.getFirstIntervals() > 6 ? 1 : 0;

        int optimalInterval;
        int shortInterval;
        if (nextInterval > 0) {
            if (isLastStep) {
                optimalInterval = currInt;
                // currInt 10 gives a short interval of 4.
                shortInterval = (int) Math.ceil(Math.sqrt(nextInterval));
            } else if (isSemiLastStep) {
                optimalInterval = currInt;
                shortInterval = 1;
            } else {
                optimalInterval = currInt;
                // -1 means no short interval exists.
                shortInterval = -1;
            }
        } else if (isLastStep && Settings.sLearningModel == 0) {
            optimalInterval = learnedLongTime + 2;
            shortInterval = learnedLongTime + 1;
        } else {
            // Adds 0 or 1 day from bit 0 of randomStudy.
            optimalInterval = learnedLongTime + 1 + ((int) randomStudy & 1);
            shortInterval = -1;
        }
        if (cramMode) {
            // Cram mode uses -2, or -3 for a card to suspend, as the interval.
            optimalInterval = suspendThisCard ? -3 : -2;
        }
        if (grade == 9 || grade == 10) {
            optimalInterval = commitInterval;
        }
        // Grades 2 and 3 give 0; grades without a case, such as 9, keep currInt.
        if (grade != 0) {
            if (grade == 1) {
                nextInterval = shortInterval;
            } else if (grade == 2 || grade == 3) {
                nextInterval = 0;
            } else if (grade == 6 || grade == 10) {
                nextInterval = optimalInterval;
            }
        } else {
            nextInterval = optimalInterval;
        }

        if (commit) {
            Settings.changeLastLearnTime(currNode);
            boolean suspendAfter;
            boolean addStudyHist;
            // Grades 0, 6, 10 and grade 1 on the last step end study; other grades keep the card
            // in study.
            if (grade != 0 && grade != 10 && (!isLastStep || grade != 1) && grade != 6) {
                if (isSemiLastStep && grade == 1 || !hasMinQuality && (grade == 0 || grade == 10)) {
                    isInStudy = -16377;
                    currNode.changeToStudyBy(-1);
                } else {
                    int cramFlag = cramMode ? 512 : 0;
                    if (grade == 1) {
                        int baseState = (appendNextTime() << 14) + timeStampValue + cramFlag + suspendScore;
                        // Grade 1 moves to a lower step: 3 to 2, 4 to 3, 5 and 6 to 4, while 2
                        // stays 2.
                        switch (currStepId) {
                            case 0:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_NONE");
                                break;
                            case 1:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_FINAL");
                                break;
                            case 2:
                                isInStudy = baseState + 2;
                                break;
                            case 3:
                                isInStudy = baseState + 2;
                                break;
                            case 4:
                                isInStudy = baseState + 3;
                                break;
                            case 5:
                            case 6:
                                isInStudy = baseState + 4;
                                break;
                            case 7:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_DELAY_DAY");
                                break;
                            default:
                                break;
                        }
                        // The card now counts as delayed rather than in study.
                        currNode.changeDelayedBy(1);
                        currNode.changeToStudyBy(-1);
                        Settings.incTrackedValue(context, 21, 1, true);
                    } else if (grade == 2) {
                        // A repeat count of 7 plus one gives 64, which carries into the time stamp
                        // bits instead of wrapping to 0.
                        isInStudy = ((repeatCount + 1) << 3) + currStepId + timeStampValue + cramFlag + suspendScore;
                        Settings.incTrackedValue(context, 21, 1, true);
                        // Clearing the low two bits makes randomStudy & 1 zero, so the next
                        // in-study interval takes the shorter choice.
                        randomStudy &= ~3L;
                    } else if (grade == 3) {
                        Settings.incTrackedValue(context, 21, 1, true);
                        randomStudy &= ~3L;
                    }
                }
                suspendAfter = false;
                addStudyHist = true;
            } else {
                isInStudy = 0;
                if (cramMode) {
                    int cramInterval = currInt;
                    // Committed cards are rescheduled currInt days out; uncommitted ones may be
                    // suspended instead.
                    if (dayCommitted > 0) {
                        dayNextReview = cramInterval + today;
                        suspendAfter = false;
                    } else {
                        suspendAfter = suspendThisCard;
                    }
                } else {
                    if (isLastStep && grade == 1 && hasMinQuality) {
                        // Restores the interval held before study, while the next review still
                        // comes after nextInterval days.
                        currInt = prevInt;
                        dayNextReview = today + nextInterval;
                    } else {
                        currInt = nextInterval;
                        dayNextReview = today + nextInterval;
                    }
                    suspendAfter = false;
                }
                sToggle1stReview++;
                sToggle2ndReview++;
                currNode.changeToStudyBy(-1);
                if (cramMode) {
                    Settings.incTrackedValue(context, grade == 0 ? 22 : 11, 1, true);
                    addStudyHist = false;
                } else if (dayCommitted == -1) {
                    dayCommitted = today;
                    dayLastReview = today;
                    currDiff = currNode.getDefaultDiff();
                    addStudyHist = false;
                    recalls = 0;
                    lapses = 0;
                    addGrade(6, today, totalTime);
                    currNode.changeCommittedBy(1);
                    Settings.incTrackedValue(context, 5, 1, true);
                } else {
                    addStudyHist = false;
                    Settings.incTrackedValue(context, 11, 1, true);
                }
                if (nextInterval > 0 || cramMode && dayCommitted > 0) {
                    validateReviewSpacing();
                }
            }
            // Grades 2 and 3 on the last step move to a later delayed step; from step 1, mode 1
            // goes to 5 and mode 4 to 2. Bits above the step id are kept.
            if ((grade == 2 || grade == 3) && isLastStep && Settings.sDelayedRepeatMode > 0) {
                int baseState = isInStudy & ~7;
                switch (currStepId) {
                    case 1:
                        switch (Settings.sDelayedRepeatMode) {
                            case 1:
                                isInStudy = baseState + 5;
                                break;
                            case 2:
                                isInStudy = baseState + 4;
                                break;
                            case 3:
                                isInStudy = baseState + 3;
                                break;
                            case 4:
                                isInStudy = baseState + 2;
                                break;
                        }
                        break;
                    case 2:
                        isInStudy = baseState + 3;
                        break;
                    case 3:
                        isInStudy = baseState + 4;
                        break;
                    case 4:
                        isInStudy = baseState + 5;
                        break;
                    case 7:
                        Alerts.oneButton(context, "updateCard: shouldn't happen: IS_DELAY_DAY");
                        break;
                    default:
                        Alerts.oneButton(context, "updateCard: shouldn't happen: " + currStepId);
                        break;
                }
            }
            if (addStudyHist) {
                incStudyInHist(today, totalTime, cramMode);
            }
            if (suspendAfter) {
                setSuspended(true);
            }
        }
        return nextInterval;
    }
}
