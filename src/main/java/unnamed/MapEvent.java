package unnamed;

/**
 * A script with an id: a scene event read from the .sce file (run by "`7 -id"),
 * or a common event of ImageLoader's script table (run by "`7 id").
 */
public final class MapEvent {
   public byte id;
   public byte param1;
   public byte param2;
   public byte flags;
   public String script;
   private String[][] commands;
   private boolean parsed;

   public MapEvent(byte id, byte param1, byte param2, byte flags, String script) {
      this.id = id;
      this.param1 = param1;
      this.param2 = param2;
      this.flags = flags;
      this.script = script;
   }

   // ';' rows and ' ' columns, as the .sce scripts; parsed on first use and kept
   public final String[][] getCommands() {
      if(!this.parsed) {
         if(this.script != null && this.script.length() > 0) {
            this.commands = GameUtils.parseTable(this.script, ';', ' ');
         }

         this.parsed = true;
      }

      return this.commands;
   }
}
