/*
 * Holds two groups of public static constants and no methods: 296 ints, each between 0 and 66, and
 * 33 int arrays whose entries lie either between 16842766 and 16844165 or between 2130968610 and
 * 2130970072. Nothing in the class ties a given int to a given array, so any pairing is made by
 * the code that reads these fields. Array lengths range from 1 to 67, so whether an int is a
 * usable position depends on which array a reader pairs it with. The field names only number the
 * fields in sequence and tell nothing about their values, so each value has to be read from its
 * own declaration.
 */
package app.ids;

/**
 * Styleable resource IDs: attribute indices and attribute arrays.
 */
public final class StyleableIds {
    
    /**
     * Each styleableIndex field is a constant variable of type int. A class that reads one gets
     * the value copied in when that class is compiled. After a value changes here, every reading
     * class must be recompiled, or it keeps the old number. The running count in the names does
     * not follow the values: styleableIndex1 is 29 while styleableIndex5 is 0, so a value cannot
     * be worked out from its neighbours.
     */
    public static final int styleableIndex1 = 29;
    public static final int styleableIndex2 = 5;
    public static final int styleableIndex3 = 17;
    public static final int styleableIndex4 = 26;
    public static final int styleableIndex5 = 0;
    public static final int styleableIndex6 = 30;
    public static final int styleableIndex7 = 6;
    /**
     * Values repeat across names: styleableIndex5 and this field are both 0, and 0 appears many
     * more times further down. Two names with equal values are the same int to any reader, so an
     * equality check cannot tell which name produced it.
     */
    public static final int styleableIndex8 = 0;
    public static final int styleableIndex9 = 18;
    public static final int styleableIndex10 = 27;
    public static final int styleableIndex11 = 1;
    public static final int styleableIndex12 = 31;
    public static final int styleableIndex13 = 7;
    public static final int styleableIndex14 = 1;
    public static final int styleableIndex15 = 19;
    public static final int styleableIndex16 = 28;
    public static final int styleableIndex17 = 2;
    public static final int styleableIndex18 = 32;
    public static final int styleableIndex19 = 8;
    public static final int styleableIndex20 = 2;
    public static final int styleableIndex21 = 20;
    public static final int styleableIndex22 = 29;
    public static final int styleableIndex23 = 3;
    public static final int styleableIndex24 = 33;
    public static final int styleableIndex25 = 9;
    public static final int styleableIndex26 = 21;
    public static final int styleableIndex27 = 30;
    public static final int styleableIndex28 = 4;
    /**
     * A value of 34 is in range as an array position only where the array has at least 35 entries.
     * That holds for styleableFifth (42 entries) and styleableThirtySecond (67 entries). Reading
     * position 34 of any other array in this class throws ArrayIndexOutOfBoundsException.
     */
    public static final int styleableIndex29 = 34;
    public static final int styleableIndex30 = 10;
    public static final int styleableIndex31 = 0;
    public static final int styleableIndex32 = 22;
    public static final int styleableIndex33 = 31;
    public static final int styleableIndex34 = 5;
    public static final int styleableIndex35 = 35;
    public static final int styleableIndex36 = 11;
    public static final int styleableIndex37 = 1;
    public static final int styleableIndex38 = 23;
    public static final int styleableIndex39 = 32;
    public static final int styleableIndex40 = 6;
    public static final int styleableIndex41 = 36;
    public static final int styleableIndex42 = 12;
    public static final int styleableIndex43 = 2;
    public static final int styleableIndex44 = 24;
    public static final int styleableIndex45 = 33;
    public static final int styleableIndex46 = 7;
    public static final int styleableIndex47 = 37;
    public static final int styleableIndex48 = 13;
    public static final int styleableIndex49 = 3;
    public static final int styleableIndex50 = 25;
    public static final int styleableIndex51 = 34;
    public static final int styleableIndex52 = 8;
    public static final int styleableIndex53 = 39;
    public static final int styleableIndex54 = 14;
    public static final int styleableIndex55 = 4;
    public static final int styleableIndex56 = 35;
    public static final int styleableIndex57 = 9;
    public static final int styleableIndex58 = 40;
    public static final int styleableIndex59 = 15;
    public static final int styleableIndex60 = 0;
    public static final int styleableIndex61 = 36;
    public static final int styleableIndex62 = 10;
    public static final int styleableIndex63 = 41;
    public static final int styleableIndex64 = 16;
    public static final int styleableIndex65 = 0;
    public static final int styleableIndex66 = 1;
    public static final int styleableIndex67 = 37;
    public static final int styleableIndex68 = 11;
    public static final int styleableIndex69 = 19;
    public static final int styleableIndex70 = 2;
    public static final int styleableIndex71 = 38;
    public static final int styleableIndex72 = 12;
    public static final int styleableIndex73 = 0;
    public static final int styleableIndex74 = 20;
    public static final int styleableIndex75 = 0;
    public static final int styleableIndex76 = 3;
    public static final int styleableIndex77 = 39;
    public static final int styleableIndex78 = 13;
    public static final int styleableIndex79 = 1;
    public static final int styleableIndex80 = 4;
    public static final int styleableIndex81 = 40;
    public static final int styleableIndex82 = 14;
    public static final int styleableIndex83 = 2;
    public static final int styleableIndex84 = 0;
    public static final int styleableIndex85 = 0;
    public static final int styleableIndex86 = 5;
    public static final int styleableIndex87 = 41;
    public static final int styleableIndex88 = 15;
    public static final int styleableIndex89 = 3;
    public static final int styleableIndex90 = 1;
    public static final int styleableIndex91 = 1;
    public static final int styleableIndex92 = 6;
    /**
     * From here some values exceed 41, the last position of styleableFifth. Values from 42 to 66
     * are in range only for styleableThirtySecond, whose 67 entries give positions 0 to 66.
     */
    public static final int styleableIndex93 = 42;
    public static final int styleableIndex94 = 16;
    public static final int styleableIndex95 = 4;
    public static final int styleableIndex96 = 2;
    public static final int styleableIndex97 = 2;
    public static final int styleableIndex98 = 7;
    public static final int styleableIndex99 = 43;
    public static final int styleableIndex100 = 17;
    public static final int styleableIndex101 = 5;
    public static final int styleableIndex102 = 3;
    public static final int styleableIndex103 = 8;
    public static final int styleableIndex104 = 44;
    public static final int styleableIndex105 = 18;
    public static final int styleableIndex106 = 6;
    public static final int styleableIndex107 = 1;
    public static final int styleableIndex108 = 4;
    public static final int styleableIndex109 = 9;
    public static final int styleableIndex110 = 45;
    public static final int styleableIndex111 = 19;
    public static final int styleableIndex112 = 2;
    public static final int styleableIndex113 = 5;
    public static final int styleableIndex114 = 10;
    public static final int styleableIndex115 = 46;
    public static final int styleableIndex116 = 20;
    public static final int styleableIndex117 = 0;
    public static final int styleableIndex118 = 3;
    public static final int styleableIndex119 = 6;
    public static final int styleableIndex120 = 12;
    public static final int styleableIndex121 = 47;
    public static final int styleableIndex122 = 1;
    public static final int styleableIndex123 = 4;
    public static final int styleableIndex124 = 7;
    public static final int styleableIndex125 = 14;
    public static final int styleableIndex126 = 48;
    public static final int styleableIndex127 = 0;
    public static final int styleableIndex128 = 6;
    public static final int styleableIndex129 = 8;
    public static final int styleableIndex130 = 49;
    public static final int styleableIndex131 = 1;
    public static final int styleableIndex132 = 0;
    public static final int styleableIndex133 = 7;
    public static final int styleableIndex134 = 9;
    public static final int styleableIndex135 = 0;
    public static final int styleableIndex136 = 50;
    public static final int styleableIndex137 = 2;
    public static final int styleableIndex138 = 1;
    public static final int styleableIndex139 = 8;
    public static final int styleableIndex140 = 51;
    public static final int styleableIndex141 = 3;
    public static final int styleableIndex142 = 2;
    public static final int styleableIndex143 = 9;
    public static final int styleableIndex144 = 0;
    public static final int styleableIndex145 = 0;
    public static final int styleableIndex146 = 52;
    public static final int styleableIndex147 = 0;
    public static final int styleableIndex148 = 4;
    public static final int styleableIndex149 = 1;
    public static final int styleableIndex150 = 1;
    public static final int styleableIndex151 = 53;
    public static final int styleableIndex152 = 1;
    public static final int styleableIndex153 = 5;
    public static final int styleableIndex154 = 0;
    public static final int styleableIndex155 = 0;
    public static final int styleableIndex156 = 2;
    public static final int styleableIndex157 = 2;
    public static final int styleableIndex158 = 54;
    public static final int styleableIndex159 = 2;
    public static final int styleableIndex160 = 6;
    public static final int styleableIndex161 = 1;
    public static final int styleableIndex162 = 1;
    public static final int styleableIndex163 = 3;
    public static final int styleableIndex164 = 3;
    public static final int styleableIndex165 = 55;
    public static final int styleableIndex166 = 3;
    public static final int styleableIndex167 = 7;
    public static final int styleableIndex168 = 2;
    public static final int styleableIndex169 = 4;
    public static final int styleableIndex170 = 4;
    public static final int styleableIndex171 = 56;
    public static final int styleableIndex172 = 4;
    public static final int styleableIndex173 = 8;
    public static final int styleableIndex174 = 0;
    public static final int styleableIndex175 = 3;
    public static final int styleableIndex176 = 5;
    public static final int styleableIndex177 = 5;
    /**
     * The run of large values goes from 56 at styleableIndex171 straight to 59 at
     * styleableIndex178, so no field in the class equals 57 or 58.
     */
    public static final int styleableIndex178 = 59;
    public static final int styleableIndex179 = 5;
    public static final int styleableIndex180 = 9;
    public static final int styleableIndex181 = 1;
    public static final int styleableIndex182 = 4;
    public static final int styleableIndex183 = 6;
    public static final int styleableIndex184 = 6;
    public static final int styleableIndex185 = 60;
    public static final int styleableIndex186 = 6;
    public static final int styleableIndex187 = 10;
    public static final int styleableIndex188 = 5;
    public static final int styleableIndex189 = 7;
    public static final int styleableIndex190 = 7;
    public static final int styleableIndex191 = 61;
    public static final int styleableIndex192 = 7;
    public static final int styleableIndex193 = 11;
    public static final int styleableIndex194 = 0;
    public static final int styleableIndex195 = 6;
    public static final int styleableIndex196 = 8;
    public static final int styleableIndex197 = 62;
    public static final int styleableIndex198 = 12;
    public static final int styleableIndex199 = 7;
    public static final int styleableIndex200 = 0;
    public static final int styleableIndex201 = 9;
    public static final int styleableIndex202 = 63;
    public static final int styleableIndex203 = 0;
    public static final int styleableIndex204 = 13;
    public static final int styleableIndex205 = 0;
    public static final int styleableIndex206 = 8;
    public static final int styleableIndex207 = 1;
    public static final int styleableIndex208 = 10;
    public static final int styleableIndex209 = 64;
    public static final int styleableIndex210 = 1;
    public static final int styleableIndex211 = 14;
    public static final int styleableIndex212 = 1;
    public static final int styleableIndex213 = 9;
    public static final int styleableIndex214 = 2;
    public static final int styleableIndex215 = 11;
    public static final int styleableIndex216 = 65;
    public static final int styleableIndex217 = 2;
    public static final int styleableIndex218 = 15;
    public static final int styleableIndex219 = 3;
    public static final int styleableIndex220 = 12;
    /**
     * At 66 this is the largest value of all 296 fields. Positions 0 to 66 are exactly the 67
     * entries of styleableThirtySecond, the longest array here, so this is the one field whose
     * value is in range for that array alone.
     */
    public static final int styleableIndex221 = 66;
    public static final int styleableIndex222 = 16;
    /**
     * From styleableIndex222 to the end every value is 28 or less. A value of 26, 27 or 28 is in
     * range only for styleableFifth and styleableThirtySecond, because styleableTwentyNinth, the
     * next longest array, stops at position 25.
     */
    public static final int styleableIndex223 = 0;
    public static final int styleableIndex224 = 0;
    public static final int styleableIndex225 = 4;
    public static final int styleableIndex226 = 13;
    public static final int styleableIndex227 = 0;
    public static final int styleableIndex228 = 17;
    public static final int styleableIndex229 = 1;
    public static final int styleableIndex230 = 1;
    public static final int styleableIndex231 = 5;
    public static final int styleableIndex232 = 14;
    public static final int styleableIndex233 = 0;
    public static final int styleableIndex234 = 1;
    public static final int styleableIndex235 = 18;
    public static final int styleableIndex236 = 2;
    public static final int styleableIndex237 = 2;
    public static final int styleableIndex238 = 6;
    public static final int styleableIndex239 = 15;
    public static final int styleableIndex240 = 1;
    public static final int styleableIndex241 = 2;
    public static final int styleableIndex242 = 19;
    public static final int styleableIndex243 = 7;
    public static final int styleableIndex244 = 16;
    public static final int styleableIndex245 = 2;
    public static final int styleableIndex246 = 3;
    public static final int styleableIndex247 = 20;
    public static final int styleableIndex248 = 0;
    public static final int styleableIndex249 = 0;
    public static final int styleableIndex250 = 8;
    public static final int styleableIndex251 = 17;
    public static final int styleableIndex252 = 4;
    public static final int styleableIndex253 = 21;
    public static final int styleableIndex254 = 1;
    public static final int styleableIndex255 = 1;
    public static final int styleableIndex256 = 9;
    public static final int styleableIndex257 = 18;
    public static final int styleableIndex258 = 5;
    public static final int styleableIndex259 = 22;
    public static final int styleableIndex260 = 2;
    public static final int styleableIndex261 = 10;
    public static final int styleableIndex262 = 19;
    public static final int styleableIndex263 = 6;
    public static final int styleableIndex264 = 23;
    public static final int styleableIndex265 = 0;
    public static final int styleableIndex266 = 11;
    public static final int styleableIndex267 = 20;
    public static final int styleableIndex268 = 7;
    public static final int styleableIndex269 = 24;
    public static final int styleableIndex270 = 0;
    public static final int styleableIndex271 = 1;
    public static final int styleableIndex272 = 12;
    public static final int styleableIndex273 = 21;
    public static final int styleableIndex274 = 8;
    public static final int styleableIndex275 = 25;
    public static final int styleableIndex276 = 1;
    public static final int styleableIndex277 = 13;
    public static final int styleableIndex278 = 22;
    public static final int styleableIndex279 = 9;
    public static final int styleableIndex280 = 26;
    public static final int styleableIndex281 = 2;
    public static final int styleableIndex282 = 0;
    public static final int styleableIndex283 = 14;
    public static final int styleableIndex284 = 23;
    public static final int styleableIndex285 = 10;
    public static final int styleableIndex286 = 27;
    public static final int styleableIndex287 = 3;
    public static final int styleableIndex288 = 1;
    public static final int styleableIndex289 = 15;
    public static final int styleableIndex290 = 24;
    public static final int styleableIndex291 = 11;
    public static final int styleableIndex292 = 28;
    public static final int styleableIndex293 = 4;
    public static final int styleableIndex294 = 2;
    public static final int styleableIndex295 = 16;
    /**
     * The last field is 25. That is the final position of styleableTwentyNinth, which has 26
     * entries, and it is also in range for styleableFifth and styleableThirtySecond. Any array
     * here with 25 or fewer entries throws when read at position 25.
     */
    public static final int styleableIndex296 = 25;
    
    // Styleable attribute arrays
    public static final int[] styleableFirst = new int[] {16842964, 16843919, 16844096, 2130968957, 2130968980, 2130969233, 2130969234, 2130969837};
    /**
     * final fixes only the array reference, not its elements. A write to an element changes that
     * array for every reader for the rest of the run. In every array the entries are in strictly
     * ascending order, with all small-band values ahead of all large-band values. In
     * styleableFirst, for example, three small entries come before five large ones.
     */
    public static final int[] styleableSecond = new int[] {2130969230, 2130969231, 2130969232};
    public static final int[] styleableThird = new int[] {2130968655, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130969096, 2130969097, 2130969320, 2130969371, 2130970042, 2130970043};
    /**
     * This array has 22 entries, so its positions run from 0 to 21. It shares 16843039 with
     * styleableFifth, styleableTwentyEighth and styleableThirtySecond. It shares 2130969490 and
     * 2130969493 with those arrays' neighbours styleableFifth, styleableFifteenth,
     * styleableTwentyFirst and styleableThirtySecond. Each array is its own object, so changing a
     * shared value in one leaves the others as they are.
     */
    public static final int[] styleableFourth = new int[] {16843039, 16843040, 16843840, 2130968664, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968686, 2130968687, 2130968688, 2130969060, 2130969277, 2130969278, 2130969279, 2130969383, 2130969385, 2130969386, 2130969389, 2130969490, 2130969493};
    /**
     * This array has 42 entries at positions 0 to 41. The first seven are in the small band and
     * the remaining 35 in the large band.
     */
    public static final int[] styleableFifth = new int[] {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968746, 2130968747, 2130968751, 2130968752, 2130968754, 2130968755, 2130968756, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968769, 2130968770, 2130968771, 2130968773, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968971, 2130969085, 2130969100, 2130969104, 2130969448, 2130969490, 2130969493, 2130969500, 2130969934, 2130969944};
    public static final int[] styleableSixth = new int[] {2130968745, 2130968765, 2130968766, 2130968767, 2130969488, 2130969518, 2130969519};
    public static final int[] styleableSeventh = new int[] {2130968778, 2130968781};
    public static final int[] styleableEighth = new int[] {2130968779, 2130969308, 2130969489};
    public static final int[] styleableNinth = new int[] {2130969174, 2130969175};
    public static final int[] styleableTenth = new int[] {2130968678, 2130968679};
    /**
     * This array repeats only the first entry of styleableTenth, 2130968678. Its length is 1, so
     * reading position 1 throws ArrayIndexOutOfBoundsException, while the same position in
     * styleableTenth gives 2130968679.
     */
    public static final int[] styleableEleventh = new int[] {2130968678};
    public static final int[] styleableTwelfth = new int[] {2130969145, 2130969237};
    public static final int[] styleableThirteenth = new int[] {16843017, 16843264, 2130969057};
    public static final int[] styleableFourteenth = new int[] {16843296, 2130969515, 2130969516};
    public static final int[] styleableFifteenth = new int[] {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968887, 2130968957, 2130969099, 2130969101, 2130969102, 2130969103, 2130969105, 2130969106, 2130969448, 2130969490, 2130969493, 2130969839, 2130969840};
    /**
     * Two of its three entries, 2130969488 and 2130969519, also appear in styleableSixth, at
     * positions 4 and 6 there but at positions 1 and 2 here.
     */
    public static final int[] styleableSixteenth = new int[] {2130968744, 2130969488, 2130969519};
    public static final int[] styleableSeventeenth = new int[] {16843277, 2130968911, 2130968912, 2130968913, 2130968914, 2130969370, 2130969434, 2130970070, 2130970071, 2130970072};
    /**
     * The four small entries here, 16843191 to 16843194, are positions 1 to 4 of
     * styleableFifteenth but positions 0 to 3 here. The same value therefore sits one position
     * lower in this array.
     */
    public static final int[] styleableEighteenth = new int[] {16843191, 16843192, 16843193, 16843194, 2130969126, 2130969138, 2130969139, 2130969146, 2130969147, 2130969151};
    public static final int[] styleableNineteenth = new int[] {2130968721, 2130968738, 2130970037};
    /**
     * This array is styleableNineteenth without its middle entry 2130968738. As a result,
     * 2130970037 sits at position 1 here but at position 2 there, and a position valid in one of
     * these arrays does not pick the same value in the other.
     */
    public static final int[] styleableTwentieth = new int[] {2130968721, 2130970037};
    public static final int[] styleableTwentyFirst = new int[] {2130969490, 2130969493};
    public static final int[] styleableTwentySecond = new int[] {16843958, 16844159, 2130969236};
    /**
     * This array differs from styleableTwentySecond only at position 0, with 16842804 instead of
     * 16843958. Positions 1 and 2 hold the same values in both.
     */
    public static final int[] styleableTwentyThird = new int[] {16842804, 16844159, 2130969236};
    public static final int[] styleableTwentyFourth = new int[] {2130969256, 2130969258, 2130969364, 2130969848, 2130969967};
    /**
     * Its single entry 2130969308 is also the entry at position 1 of styleableEighth.
     */
    public static final int[] styleableTwentyFifth = new int[] {2130969308};
    public static final int[] styleableTwentySixth = new int[] {2130968685};
    public static final int[] styleableTwentySeventh = new int[] {2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892};
    public static final int[] styleableTwentyEighth = new int[] {16843039, 2130968610, 2130968631, 2130968661, 2130968664, 2130968665, 2130968957, 2130969318};
    /**
     * This array has 26 entries. Values 2130969862 to 2130969883 run without gaps for the first 22
     * entries, then 2130969885, 2130969887, 2130969888 and 2130969889 follow. Position p therefore
     * holds 2130969862 + p only for p from 0 to 21. For example, position 22 holds 2130969885, not
     * 2130969884.
     */
    public static final int[] styleableTwentyNinth = new int[] {2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969883, 2130969885, 2130969887, 2130969888, 2130969889};
    /**
     * This array has 16 entries at positions 0 to 15: twelve in the small band followed by four in
     * the large band.
     */
    public static final int[] styleableThirtieth = new int[] {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969045, 2130969054, 2130969894, 2130969943};
    public static final int[] styleableThirtyFirst = new int[] {2130969938};
    /**
     * At 67 entries, positions 0 to 66, this is the longest array in the class. Its first seven
     * entries are in the small band and the remaining 60 in the large band. It shares 16842906
     * with styleableThirtieth and 16843039 with styleableFourth, styleableFifth and
     * styleableTwentyEighth.
     */
    public static final int[] styleableThirtySecond = new int[] {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968981, 2130969080, 2130969081, 2130969082, 2130969083, 2130969090, 2130969091, 2130969092, 2130969093, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969408, 2130969409, 2130969410, 2130969419, 2130969420, 2130969421, 2130969490, 2130969493, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969852, 2130969853, 2130969854};
    /**
     * This array has three entries. Its first, 16842804, is also the first entry of styleableFifth
     * and of styleableTwentyThird.
     */
    public static final int[] styleableThirtyThird = new int[] {16842804, 2130968969, 2130968970};
}
