package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockF {
    /**
     * All values here share package 0x7F and type 0x09. idUpperA, 2131296381, is 0x7F09007D.
     */
    public static int idUpperA = 2131296381;
    /**
     * Suffixed fields sit beside their base letter in the source but far from it in value.
     * idUpperA0 is 0x7F0900CE, 81 entries after idUpperA.
     */
    public static int idUpperA0 = 2131296462;
    /**
     * For idUpperA the values rise with the suffix: the base through idUpperA3 are entries 0x7D,
     * 0xCE, 0x1F5, 0x2DE and 0x3C8.
     */
    public static int idUpperA1 = 2131296757;
    public static int idUpperA2 = 2131296990;
    /**
     * idUpperA3 (0x3C8) comes one entry after idZ3 (0x3C7), so the lowercase and uppercase runs
     * for suffix 3 meet here.
     */
    public static int idUpperA3 = 2131297224;
    public static int idUpperB = 2131296382;
    public static int idUpperB0 = 2131296465;
    public static int idUpperB1 = 2131296758;
    public static int idUpperB2 = 2131296991;
    public static int idUpperB3 = 2131297228;
    public static int idUpperC = 2131296383;
    public static int idUpperC0 = 2131296469;
    public static int idUpperC1 = 2131296759;
    public static int idUpperC2 = 2131296996;
    public static int idUpperC3 = 2131297229;
    /**
     * idUpperD, 2131296385, is two past idUpperC, so neighbouring letters are not always
     * consecutive entries.
     */
    public static int idUpperD = 2131296385;
    public static int idUpperD0 = 2131296470;
    public static int idUpperD1 = 2131296761;
    public static int idUpperD2 = 2131296998;
    public static int idUpperD3 = 2131297230;
    public static int idUpperE = 2131296386;
    public static int idUpperE0 = 2131296471;
    public static int idUpperE1 = 2131296771;
    public static int idUpperE2 = 2131297009;
    public static int idUpperE3 = 2131297231;
    public static int idUpperF = 2131296387;
    public static int idUpperF0 = 2131296475;
    public static int idUpperF1 = 2131296773;
    public static int idUpperF2 = 2131297013;
    public static int idUpperF3 = 2131297232;
    public static int idUpperG = 2131296388;
    public static int idUpperG0 = 2131296489;
    public static int idUpperG1 = 2131296786;
    public static int idUpperG2 = 2131297015;
    public static int idUpperG3 = 2131297233;
    public static int idUpperH = 2131296389;
    public static int idUpperH0 = 2131296490;
    public static int idUpperH1 = 2131296798;
    public static int idUpperH2 = 2131297017;
    public static int idUpperH3 = 2131297234;
    public static int idUpperI = 2131296391;
    public static int idUpperI0 = 2131296497;
    public static int idUpperI1 = 2131296806;
    public static int idUpperI2 = 2131297018;
    public static int idUpperI3 = 2131297236;
    public static int idUpperJ = 2131296392;
    public static int idUpperJ0 = 2131296529;
    public static int idUpperJ1 = 2131296808;
    public static int idUpperJ2 = 2131297019;
    public static int idUpperJ3 = 2131297239;
    public static int idUpperK = 2131296393;
    public static int idUpperK0 = 2131296530;
    public static int idUpperK1 = 2131296809;
    public static int idUpperK2 = 2131297026;
    public static int idUpperK3 = 2131297240;
    public static int idUpperL = 2131296394;
    public static int idUpperL0 = 2131296534;
    public static int idUpperL1 = 2131296810;
    public static int idUpperL2 = 2131297030;
    public static int idUpperL3 = 2131297242;
    public static int idUpperM = 2131296395;
    public static int idUpperM0 = 2131296535;
    public static int idUpperM1 = 2131296811;
    public static int idUpperM2 = 2131297034;
    public static int idUpperM3 = 2131297243;
    public static int idUpperN = 2131296396;
    public static int idUpperN0 = 2131296537;
    public static int idUpperN1 = 2131296813;
    public static int idUpperN2 = 2131297049;
    public static int idUpperN3 = 2131297244;
    public static int idUpperO = 2131296398;
    public static int idUpperO0 = 2131296538;
    public static int idUpperO1 = 2131296814;
    public static int idUpperO2 = 2131297050;
    public static int idUpperO3 = 2131297245;
    public static int idUpperP = 2131296406;
    public static int idUpperP0 = 2131296539;
    public static int idUpperP1 = 2131296817;
    public static int idUpperP2 = 2131297052;
    public static int idUpperP3 = 2131297246;
    public static int idUpperQ = 2131296407;
    public static int idUpperQ0 = 2131296540;
    public static int idUpperQ1 = 2131296818;
    public static int idUpperQ2 = 2131297103;
    public static int idUpperQ3 = 2131297247;
    public static int idUpperR = 2131296408;
    public static int idUpperR0 = 2131296542;
    public static int idUpperR1 = 2131296819;
    public static int idUpperR2 = 2131297111;
    public static int idUpperR3 = 2131297248;
    public static int idUpperS = 2131296409;
    public static int idUpperS0 = 2131296543;
    public static int idUpperS1 = 2131296827;
    public static int idUpperS2 = 2131297124;
    public static int idUpperS3 = 2131297249;
    public static int idUpperT = 2131296410;
    public static int idUpperT0 = 2131296544;
    public static int idUpperT1 = 2131296828;
    public static int idUpperT2 = 2131297136;
    public static int idUpperT3 = 2131297250;
    public static int idUpperU = 2131296412;
    public static int idUpperU0 = 2131296545;
    public static int idUpperU1 = 2131296830;
    public static int idUpperU2 = 2131297156;
    public static int idUpperU3 = 2131297251;
    public static int idUpperV = 2131296413;
    public static int idUpperV0 = 2131296546;
    public static int idUpperV1 = 2131296831;
    public static int idUpperV2 = 2131297160;
    public static int idUpperV3 = 2131297252;
    public static int idUpperW = 2131296414;
    public static int idUpperW0 = 2131296551;
    public static int idUpperW1 = 2131296833;
    public static int idUpperW2 = 2131297161;
    public static int idUpperW3 = 2131297253;
    public static int idUpperX = 2131296415;
    public static int idUpperX0 = 2131296571;
    public static int idUpperX1 = 2131296837;
    public static int idUpperX2 = 2131297165;
    public static int idUpperX3 = 2131297254;
    public static int idUpperY = 2131296419;
    public static int idUpperY0 = 2131296581;
    public static int idUpperY1 = 2131296838;
    public static int idUpperY2 = 2131297169;
    public static int idUpperY3 = 2131297255;
    /**
     * idUpperZ, at entry 0xA4, is the last of the uppercase base names.
     */
    public static int idUpperZ = 2131296420;
    public static int idUpperZ0 = 2131296594;
    public static int idUpperZ1 = 2131296839;
    public static int idUpperZ2 = 2131297171;
    public static int idUpperZ3 = 2131297256;
    /**
     * Lowercase base names start lower than the uppercase ones. idA, 2131296315 or 0x7F09003B, is
     * the smallest value in this class.
     */
    public static int idA = 2131296315;
    /**
     * idA0, 0x7F0900A5, comes right after idUpperZ at 0xA4, so the lowercase suffix-0 run starts
     * where the uppercase base run ends.
     */
    public static int idA0 = 2131296421;
    public static int idA1 = 2131296595;
    public static int idA2 = 2131296840;
    public static int idA3 = 2131297172;
    /**
     * Only idA through idN have a 4 suffix. That run covers entries 0x3EC to 0x43D, which is
     * 2131297260 to 2131297341.
     */
    public static int idA4 = 2131297260;
    public static int idB = 2131296316;
    public static int idB0 = 2131296422;
    public static int idB1 = 2131296600;
    public static int idB2 = 2131296847;
    public static int idB3 = 2131297190;
    public static int idB4 = 2131297282;
    public static int idC = 2131296317;
    public static int idC0 = 2131296425;
    public static int idC1 = 2131296625;
    public static int idC2 = 2131296848;
    public static int idC3 = 2131297196;
    public static int idC4 = 2131297283;
    public static int idD = 2131296325;
    public static int idD0 = 2131296426;
    public static int idD1 = 2131296626;
    public static int idD2 = 2131296858;
    public static int idD3 = 2131297199;
    public static int idD4 = 2131297284;
    public static int idE = 2131296328;
    public static int idE0 = 2131296430;
    public static int idE1 = 2131296634;
    public static int idE2 = 2131296861;
    public static int idE3 = 2131297200;
    public static int idE4 = 2131297286;
    public static int idF = 2131296329;
    public static int idF0 = 2131296432;
    public static int idF1 = 2131296656;
    public static int idF2 = 2131296862;
    public static int idF3 = 2131297201;
    public static int idF4 = 2131297307;
    public static int idG = 2131296342;
    public static int idG0 = 2131296434;
    public static int idG1 = 2131296664;
    public static int idG2 = 2131296869;
    public static int idG3 = 2131297203;
    public static int idG4 = 2131297315;
    public static int idH = 2131296346;
    public static int idH0 = 2131296435;
    public static int idH1 = 2131296665;
    public static int idH2 = 2131296940;
    public static int idH3 = 2131297204;
    public static int idH4 = 2131297316;
    public static int idI = 2131296347;
    public static int idI0 = 2131296436;
    public static int idI1 = 2131296669;
    public static int idI2 = 2131296942;
    public static int idI3 = 2131297206;
    public static int idI4 = 2131297318;
    public static int idJ = 2131296348;
    public static int idJ0 = 2131296438;
    public static int idJ1 = 2131296670;
    public static int idJ2 = 2131296943;
    public static int idJ3 = 2131297207;
    public static int idJ4 = 2131297327;
    public static int idK = 2131296350;
    public static int idK0 = 2131296439;
    public static int idK1 = 2131296671;
    public static int idK2 = 2131296944;
    public static int idK3 = 2131297208;
    public static int idK4 = 2131297328;
    public static int idL = 2131296358;
    public static int idL0 = 2131296440;
    public static int idL1 = 2131296673;
    public static int idL2 = 2131296946;
    public static int idL3 = 2131297209;
    public static int idL4 = 2131297329;
    public static int idM = 2131296359;
    public static int idM0 = 2131296441;
    public static int idM1 = 2131296674;
    public static int idM2 = 2131296947;
    public static int idM3 = 2131297210;
    public static int idM4 = 2131297330;
    public static int idN = 2131296360;
    public static int idN0 = 2131296442;
    public static int idN1 = 2131296676;
    public static int idN2 = 2131296952;
    public static int idN3 = 2131297211;
    /**
     * idN4, 0x7F09043D or 2131297341, is the largest value here. The 0x7F package byte keeps every
     * value below Integer.MAX_VALUE, 2147483647, so each fits a signed int as a positive number.
     */
    public static int idN4 = 2131297341;
    /**
     * From idO onward the lowercase letters stop at suffix 3, the same as every uppercase letter.
     */
    public static int idO = 2131296361;
    public static int idO0 = 2131296444;
    public static int idO1 = 2131296677;
    public static int idO2 = 2131296953;
    public static int idO3 = 2131297212;
    public static int idP = 2131296362;
    public static int idP0 = 2131296445;
    public static int idP1 = 2131296678;
    public static int idP2 = 2131296954;
    public static int idP3 = 2131297213;
    public static int idQ = 2131296363;
    public static int idQ0 = 2131296446;
    public static int idQ1 = 2131296692;
    public static int idQ2 = 2131296956;
    public static int idQ3 = 2131297214;
    public static int idR = 2131296368;
    public static int idR0 = 2131296447;
    public static int idR1 = 2131296697;
    public static int idR2 = 2131296958;
    public static int idR3 = 2131297215;
    public static int idS = 2131296369;
    public static int idS0 = 2131296448;
    public static int idS1 = 2131296718;
    public static int idS2 = 2131296960;
    public static int idS3 = 2131297216;
    public static int idT = 2131296372;
    public static int idT0 = 2131296450;
    public static int idT1 = 2131296719;
    public static int idT2 = 2131296961;
    public static int idT3 = 2131297217;
    public static int idU = 2131296373;
    public static int idU0 = 2131296451;
    public static int idU1 = 2131296739;
    public static int idU2 = 2131296962;
    public static int idU3 = 2131297218;
    public static int idV = 2131296375;
    public static int idV0 = 2131296453;
    public static int idV1 = 2131296750;
    public static int idV2 = 2131296963;
    public static int idV3 = 2131297219;
    public static int idW = 2131296376;
    public static int idW0 = 2131296458;
    public static int idW1 = 2131296752;
    public static int idW2 = 2131296971;
    public static int idW3 = 2131297220;
    public static int idX = 2131296377;
    public static int idX0 = 2131296459;
    public static int idX1 = 2131296753;
    public static int idX2 = 2131296972;
    public static int idX3 = 2131297221;
    public static int idY = 2131296379;
    public static int idY0 = 2131296460;
    public static int idY1 = 2131296754;
    public static int idY2 = 2131296976;
    public static int idY3 = 2131297222;
    public static int idZ = 2131296380;
    public static int idZ0 = 2131296461;
    public static int idZ1 = 2131296755;
    public static int idZ2 = 2131296989;
    public static int idZ3 = 2131297223;
}
