package eu.symevia.cb2g.rest;

/**
 * Resource IDs used by the REST package.
 */
public final class R {

	/**
	 * String resource IDs of the response code texts.
	 */
	public static final class string {

		public static final int R0 = 2131165330;

		public static final int S1 = 2131165331;

		public static final int E1 = 2131165225;

		public static final int E100 = 2131165226;

		public static final int E101 = 2131165227;

		public static final int E102 = 2131165228;

		public static final int E103 = 2131165229;

		public static final int E120 = 2131165230;

		public static final int E130 = 2131165231;

		public static final int E131 = 2131165232;

		public static final int E132 = 2131165233;

		public static final int E133 = 2131165234;

		public static final int E134 = 2131165235;

		public static final int E150 = 2131165236;

		public static final int E151 = 2131165237;

		public static final int E152 = 2131165238;

		public static final int E153 = 2131165239;

		public static final int E154 = 2131165240;

		public static final int E155 = 2131165241;

		public static final int E156 = 2131165242;

		public static final int E170 = 2131165243;

		public static final int E171 = 2131165244;

		public static final int E190 = 2131165245;

		public static final int E191 = 2131165246;

		public static final int E192 = 2131165247;

		public static final int E193 = 2131165248;

		public static final int E194 = 2131165249;

		public static final int E195 = 2131165250;

		public static final int E196 = 2131165251;

		public static final int E197 = 2131165252;

		public static final int E198 = 2131165253;

		public static final int E199 = 2131165254;

		public static final int E200 = 2131165255;

		public static final int E201 = 2131165256;

		public static final int E202 = 2131165257;

		public static final int E203 = 2131165258;

		public static final int E204 = 2131165259;

		public static final int E205 = 2131165260;

		public static final int E206 = 2131165261;

		public static final int E207 = 2131165262;

		public static final int E220 = 2131165263;

		public static final int E221 = 2131165264;

		public static final int E222 = 2131165265;

		public static final int E223 = 2131165266;

		public static final int E230 = 2131165267;

		public static final int E231 = 2131165268;

		public static final int E232 = 2131165269;

		public static final int E233 = 2131165270;

		public static final int E234 = 2131165271;

		public static final int E235 = 2131165272;

		public static final int E236 = 2131165273;

		public static final int E237 = 2131165274;

		public static final int E238 = 2131165275;

		public static final int E239 = 2131165276;

		public static final int E240 = 2131165277;

		public static final int E241 = 2131165278;

		public static final int E242 = 2131165279;

		public static final int E243 = 2131165280;

		public static final int E244 = 2131165281;

		public static final int E245 = 2131165282;

		public static final int E246 = 2131165283;

		public static final int E247 = 2131165284;

		public static final int E248 = 2131165285;

		public static final int E249 = 2131165286;

		public static final int E250 = 2131165287;

		public static final int E260 = 2131165288;

		public static final int E261 = 2131165289;

		public static final int E262 = 2131165290;

		public static final int E263 = 2131165291;

		public static final int E264 = 2131165292;

		public static final int E300 = 2131165293;

		public static final int E301 = 2131165294;

		public static final int E302 = 2131165295;

		public static final int E303 = 2131165296;

		public static final int E304 = 2131165297;

		public static final int E305 = 2131165298;

		public static final int E306 = 2131165299;

		public static final int E307 = 2131165300;

		public static final int E308 = 2131165301;

		public static final int E309 = 2131165302;

		public static final int E310 = 2131165303;

		public static final int E311 = 2131165304;

		public static final int E312 = 2131165305;

		public static final int E313 = 2131165306;

		public static final int E314 = 2131165307;

		public static final int E315 = 2131165308;

		public static final int E316 = 2131165309;

		public static final int E317 = 2131165310;

		public static final int E318 = 2131165311;

		public static final int E319 = 2131165312;

		public static final int E320 = 2131165313;

		public static final int E321 = 2131165314;

		public static final int E322 = 2131165315;

		public static final int E323 = 2131165316;

		public static final int E350 = 2131165317;

		public static final int E351 = 2131165318;

		public static final int E352 = 2131165319;

		public static final int E353 = 2131165320;

		public static final int E354 = 2131165321;

		public static final int E400 = 2131165322;

		public static final int E403 = 2131165323;

		public static final int E404 = 2131165324;

		public static final int E405 = 2131165325;

		public static final int E406 = 2131165326;

		public static final int E407 = 2131165327;

		public static final int E408 = 2131165328;

		public static final int E409 = 2131165329;
	}
}
