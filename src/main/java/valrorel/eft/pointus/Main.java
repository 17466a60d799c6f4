package valrorel.eft.pointus;

public class Main {

	public static final String CORE_NAME		= "PointUSCore";
	public static final String DESCRIPTION 		= CORE_NAME + " " + Version.BUILD_VERSION;
	
	public static void printUsage() {
		
		System.out.println();
		System.out.println("Usage: " + CORE_NAME);
		System.out.println();
		System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
		System.out.println();
	}
	
	public static void main(String[] args) {
		
		try {
			// Make sure we have args and that args[0] is two characters in length and starts with a hyphen
			if(args.length==0 || args[0].length()!=2 || '-'!=args[0].charAt(0)){
				printUsage();
				return;
			}
			
			// Only the second character is checked, and case is ignored, so "-V" and "-v" both
			// print the version.
			switch(args[0].toLowerCase().charAt(1)){
				case 'v':
					System.out.println(DESCRIPTION);
					break;
				default:
					printUsage();
					break;
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
