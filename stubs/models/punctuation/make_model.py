# Makes the toy punctuation model (model.pt, TorchScript) and its vocabulary (vocab.json) for
# com.alvitra.recasepunc.RecasepuncPredictor. Run once with Debian's python3-torch (1.13):
#   /usr/bin/python3 make_model.py
# The model takes int32 token ids [n] and returns (punctuation [n,5], case [n,4]) logits, looked up
# per id in fixed tables (no context). Punctuation classes: 0 none, 1 ",", 2 ".", 3 "?", 4 "!".
# Case classes: 0 lower, 1 upper, 2 capitalize, 3 other. Every id not listed in RULES (and any id
# outside the table) gets "lower, none".
import json
import torch

SPECIAL = {"[PAD]": 0, "[UNK]": 100, "[CLS]": 101, "[SEP]": 102, "[MASK]": 103}
WORDS = ["hello", "world", "call", "me", "back", "cancel", "order", "please",
         "i", "you", "the", "yes", "no", "ok", "thank", "don", "t", "s", "'", ",", ".", "?", "!"]
# word: (punctuation class after it, case class)
RULES = {"hello": (0, 2), "world": (2, 0), "back": (1, 0), "order": (3, 0), "please": (4, 0),
         "i": (0, 1)}

vocab = dict(SPECIAL)
for i, w in enumerate(WORDS):
    vocab[w] = 104 + i
size = max(vocab.values()) + 1
punct = torch.zeros(size, 5)
case = torch.zeros(size, 4)
punct[:, 0] = 1.0
case[:, 0] = 1.0
for w, (p, c) in RULES.items():
    punct[vocab[w]] = torch.zeros(5)
    punct[vocab[w], p] = 1.0
    case[vocab[w]] = torch.zeros(4)
    case[vocab[w], c] = 1.0


class ToyRecasepunc(torch.nn.Module):
    def __init__(self, punct, case):
        super().__init__()
        self.register_buffer("punct", punct)
        self.register_buffer("case", case)

    def forward(self, ids: torch.Tensor):
        idx = ids.long()
        idx = torch.where((idx >= 0) & (idx < self.punct.shape[0]), idx, torch.full_like(idx, 100))
        return self.punct[idx], self.case[idx]


model = torch.jit.script(ToyRecasepunc(punct, case))
model.save("model.pt")
with open("vocab.json", "w") as f:
    json.dump(vocab, f, indent=0)
print(model(torch.tensor([101, vocab["hello"], vocab["world"], 999], dtype=torch.int32)))
