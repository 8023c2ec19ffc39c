/*
 * Maps the numeric grade codes 0 to 18 onto enum constants and back, and turns each constant into
 * a localized label. Each constant stores its code, toIntValue reads it out, and valueOf(int)
 * inverts it, so a grade sent as a number comes back as the same constant. Any code outside 1 to
 * 18 becomes UnKnow.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

/**
 * 年级类型
 */

public enum GradeLevel {
    /**
     * UnKnow is code 0 and is also where valueOf(int) lands for every unlisted code, so it doubles
     * as the fallback.
     */
    UnKnow(0),
    Other(1),
    NotGoToSchool(2),
    JuniorKindergarten(3),
    MiddleKindergarten(4),
    SeniorKindergarten(5),
    Preschool(6),
    FirstGradeOfPrimary(7),
    SecondGradeOfPrimary(8),
    ThirdGradeOfPrimary(9),
    FourthGradeOfPrimary(10),
    FifthGradeOfPrimary(11),
    SixthGradeOfPrimary(12),
    FirstGradeOfJuniorHigh(13),
    SecondGradeOfJuniorHigh(14),
    ThirdGradeOfJuniorHigh(15),
    FirstGradeOfSeniorHigh(16),
    SecondGradeOfSeniorHigh(17),
    ThirdGradeOfSeniorHigh(18);

    /**
     * The code sent to and read from the server; it equals the constant's position in declaration
     * order, but valueOf(int) matches it through explicit cases, not by ordinal.
     */
    private int value;

    GradeLevel(int value) {
        this.value = value;
    }

    /**
     * Looks up the string resource for this grade through the given Context, so the label follows
     * the app's current locale; a Context is required.
     */
    public String toString(Context context) {
        switch (this) {
            case Other:
                return context.getString(R.string.grade_other);
            case NotGoToSchool:
                return context.getString(R.string.not_go_to_school_short);
            case JuniorKindergarten:
                return context.getString(R.string.grade_junior_kindergarten);
            case MiddleKindergarten:
                return context.getString(R.string.grade_middle_kindergarten);
            case SeniorKindergarten:
                return context.getString(R.string.grade_senior_kindergarten);
            case Preschool:
                return context.getString(R.string.grade_preschool);
            case FirstGradeOfPrimary:
                return context.getString(R.string.first_grade_of_primary_short);
            case SecondGradeOfPrimary:
                return context.getString(R.string.second_grade_of_primary_short);
            case ThirdGradeOfPrimary:
                return context.getString(R.string.third_grade_of_primary_short);
            case FourthGradeOfPrimary:
                return context.getString(R.string.fourth_grade_of_primary_short);
            case FifthGradeOfPrimary:
                return context.getString(R.string.fifth_grade_of_primary_short);
            case SixthGradeOfPrimary:
                return context.getString(R.string.sixth_grade_of_primary_short);
            case FirstGradeOfJuniorHigh:
                return context.getString(R.string.first_grade_of_junior_high_short);
            case SecondGradeOfJuniorHigh:
                return context.getString(R.string.second_grade_of_junior_high_short);
            case ThirdGradeOfJuniorHigh:
                return context.getString(R.string.third_grade_of_junior_high_short);
            case FirstGradeOfSeniorHigh:
                return context.getString(R.string.first_grade_of_senior_high_short);
            case SecondGradeOfSeniorHigh:
                return context.getString(R.string.second_grade_of_senior_high_short);
            case ThirdGradeOfSeniorHigh:
                return context.getString(R.string.third_grade_of_senior_high_short);
            // UnKnow shares the default branch, so any constant without its own case also shows
            // the unknown label.
            case UnKnow:
            default:
                return context.getString(R.string.grade_unknown);
        }
    }

    /**
     * WatchInfoManager sends this number as the "grade" parameter when editing a watch and turns
     * it back into a constant with valueOf(int).
     */
    public int toIntValue() {
        return value;
    }

    /**
     * Overloads the compiler-generated valueOf(String); e.g. valueOf(7) gives FirstGradeOfPrimary,
     * whose toIntValue() is 7 again, while valueOf(0), valueOf(-1) or valueOf(19) all give UnKnow.
     */
    public static GradeLevel valueOf(int grade) {
        GradeLevel gradeLevel = UnKnow;
        switch (grade) {
            case 1:
                gradeLevel = Other;
                break;
            case 2:
                gradeLevel = NotGoToSchool;
                break;
            case 3:
                gradeLevel = JuniorKindergarten;
                break;
            case 4:
                gradeLevel = MiddleKindergarten;
                break;
            case 5:
                gradeLevel = SeniorKindergarten;
                break;
            case 6:
                gradeLevel = Preschool;
                break;
            case 7:
                gradeLevel = FirstGradeOfPrimary;
                break;
            case 8:
                gradeLevel = SecondGradeOfPrimary;
                break;
            case 9:
                gradeLevel = ThirdGradeOfPrimary;
                break;
            case 10:
                gradeLevel = FourthGradeOfPrimary;
                break;
            case 11:
                gradeLevel = FifthGradeOfPrimary;
                break;
            case 12:
                gradeLevel = SixthGradeOfPrimary;
                break;
            case 13:
                gradeLevel = FirstGradeOfJuniorHigh;
                break;
            case 14:
                gradeLevel = SecondGradeOfJuniorHigh;
                break;
            case 15:
                gradeLevel = ThirdGradeOfJuniorHigh;
                break;
            case 16:
                gradeLevel = FirstGradeOfSeniorHigh;
                break;
            case 17:
                gradeLevel = SecondGradeOfSeniorHigh;
                break;
            case 18:
                gradeLevel = ThirdGradeOfSeniorHigh;
                break;
            default:
                gradeLevel = UnKnow;
                break;
        }
        return gradeLevel;
    }
}
